package com.PelneBex.GMAO;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.WritableRaster;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AutoPolygon {

	AnnotatorPanel ap = null;

	BufferedImage grayImage = null;
	GeneralPath currentShape = null;

	static int weak_threshold = 100;
	static int strong_threshold = 20;
	static int maxDistanceFromWall = 7;

	public static boolean debug = false;

	ImageIcon ii = null;

	JFrame animFrame = null;

	AutoPolyVisualizer apv = null;

	Vector<Point> points = null;

	int searchX = 0;
	int searchY = 0;

	int startX = 0;
	int startY = 0;

	int momentumX = 0;
	int momentumY = 0;

	int startingValue = 0;

	JFrame jf = null;

	Image origImage = null;

	Point bresLinePoint = null;
	Point bresPerpPoint = null;

	private String finishState = "";

	private static boolean shouldStop = false;

	private AutoPolygonControl apc = null;

	public AutoPolygon(Image image, AnnotatorPanel annPanel) {

		ap = annPanel;
		origImage = image;

		jf = new JFrame("AutoPolygon Display");

		// Need to convert to gray before the visualizer is created because the
		// visualizer requires a gray image
		makeGrayImage();

		if (debug == true) {
			apv = new AutoPolyVisualizer(grayImage, this);
			jf.getContentPane().add(apv);
			jf.pack();

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					jf.setVisible(true);
				}
			});

			Thread updateThread = new Thread(apv);
			updateThread.start();
			System.out.println("Started updateThread");
		}
	}

	/**
	 * Rebuilds grayImage from origImage each time it is called, so every pixel mark written into
	 * the previous gray copy is lost.
	 */
	public BufferedImage makeGrayImage() {

		ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

		// Drawing into an ARGB image first gives the gray copy an alpha band, which the rest of
		// the class reads as data element 1 next to the intensity in element 0.
		BufferedImage tempImage = new BufferedImage(origImage.getWidth(null),
				origImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);

		Graphics tg = tempImage.getGraphics();
		tg.drawImage(origImage, 0, 0, null);
		tg.dispose();

		grayImage = op.filter(tempImage, null);

		return grayImage;
	}

	/**
	 * Traces a region outline from a click. The click must lie inside the image, because the first
	 * pixel read is not bounds checked.
	 */
	public Shape autoPolygon(double x, double y) {

		startX = (int) x;
		startY = (int) y;

		// Clearing here means a stop requested before this call has no effect on it.
		shouldStop = false;

		WritableRaster wr = grayImage.getRaster();
		int numElements = wr.getNumDataElements();

		byte[] pix = new byte[numElements];
		wr.getDataElements(startX, startY, pix);

		if (debug) {
			System.err.println("Number of Data Elements: " + numElements);
			System.out.print("Data elements: ");

			for (int i = 0; i < numElements; i++) {
				System.out.print((pix[i] & 0xff) + " ");
			}

			System.out.println();
		}

		startingValue = pix[0] & 0xff;
		int intensity = 0;

		// Walk left until the intensity leaves startingValue plus or minus strong_threshold, or
		// the image edge is passed.
		do {

			startX--;

			// ran off the left edge of the image
			if (startX < 0)
				break;

			wr.getDataElements(startX, startY, pix);
			intensity = pix[0] & 0xff;

		} while ((startingValue - strong_threshold <= intensity && intensity <= startingValue
				+ strong_threshold) && startX >= 0);

		// startX should be zero
		if (startX < 0)
			startX = 0;
		else
			// make sure we wind up in the right spot!
			startX++;

		// For a click at x=50 where pixel 47 is the first one out of range, the loop stops at 47
		// and startX becomes 48, the leftmost in-range pixel.
		searchX = startX;
		searchY = startY;

		// start out with a momentum of (0, 1)

		momentumX = 0;
		// With momentum (0, 1) the first probe is (-1, 0), straight into the wall just found to
		// the left.
		momentumY = 1;

		System.out.println("Starting click: " + startX + ", " + startY + " vs. moved point: "
				+ startX + ", " + startY);

		currentShape = new GeneralPath();
		points = new Vector<Point>();

		// to start us off not on the wall
		points.add(new Point(startX, startY));
		currentShape.moveTo(startX, startY);

		boolean done = false;

		ap.setCurrentShape(currentShape);
		ap.repaint();

		while (done == false) {

			done = findNextPoint(points);

			// The point list and the shape change together under this object's lock.
			synchronized (this) {

				// findNextPoint can hand back a spot that is already a vertex; it is not added
				// twice.
				if (!pointExists(searchX, searchY)) {
					points.add(new Point(searchX, searchY));
					currentShape.lineTo(searchX, searchY);
					ap.repaint();
					System.out.println("Added new point " + searchX + ", " + searchY);
				} else {
					System.err.println("Skipping duplicate point " + searchX + ", " + searchY);
				}
			}

			// Now see if we are back at the first point in a near enough spot to stop
			// with a closed poly.

			if (lineCrossesWall(points.get(0), searchX, searchY, false) == false
					&& distanceBetweenPoints(points.get(0), searchX, searchY) <= maxDistanceFromWall
					&& points.size() > 5) {

				// Closing needs more than five points, a spot within maxDistanceFromWall of the
				// first point, and a straight line to it that crosses no weak-threshold wall. The
				// path is returned without closePath.
				done = true;
				Point t = points.get(0);
				System.out.println("Done with autopoly distance is: (" + t.x + ", " + t.y + ") ("
						+ searchX + ", " + searchY + ") "
						+ distanceBetweenPoints(t, searchX, searchY));
				finishState = "Completed polygon.";

				return currentShape;
			}

			// Cancel is only noticed after findNextPoint returns. The flag is static, so it
			// applies to every instance.
			if (shouldStop) {
				done = true;
				finishState = "User cancelled search.";
			}
		}

		return currentShape;
	}

	/**
	 * Linear scan over all vertices. A null list means no point exists.
	 */
	public boolean pointExists(int x, int y) {

		if (points != null) {
			for (int i = 0; i < points.size(); i++) {
				Point p = points.get(i);
				if (p.x == x && p.y == y)
					return true;
			}

			return false;
		} else
			return false;
	}

	public double distanceBetweenPoints(Point p, int x, int y) {
		return (Math.sqrt((p.x - x) * (p.x - x) + (p.y - y) * (p.y - y)));
	}

	public Vector<Point> getPoints() {
		return points;
	}

	public int getSearchX() {
		return searchX;
	}

	public int getSearchY() {
		return searchY;
	}

	public int getMomentumX() {
		return momentumX;
	}

	public int getMomentumY() {
		return momentumY;
	}

	/**
	 * Out-of-bounds pixels, and pixels that are neither opaque and in range nor alpha 128, count
	 * as wall.
	 */
	private boolean isWallPixel(int x, int y, boolean strong, boolean print) {

		WritableRaster wr = grayImage.getRaster();
		int numElements = wr.getNumDataElements();

		if (x < 0 || x >= wr.getWidth() || y < 0 || y >= wr.getHeight())
			return true; // boundary is wall for our purposes

		byte[] pix = new byte[numElements];

		wr.getDataElements(x, y, pix);
		int intensity = pix[0] & 0xff;
		int alpha = pix[1] & 0xff;

		// With startingValue 200, the strong band is 180..220 and the weak band is 100..300.
		int threshold = (strong == true) ? strong_threshold : weak_threshold;

		// get the point we are checking in the gray picture and alpha layer both
		//
		// an opaque pixel within threshold of the starting value is not a wall

		if (alpha == 255 && startingValue - threshold <= intensity && intensity <= startingValue
				+ threshold) {
			return false;
		}
		
		// a visited pixel (alpha 128) is not a wall either
		else if (alpha == 128)
			return false;
		else {

			if (print)
				System.err.println("Wall pixel at (" + x + "," + y + ") intensity: " + intensity
						+ " alpha: " + alpha + " <> " + (startingValue - threshold));

			return true;
		}
	}

	/**
	 * Steps pixel by pixel and leaves searchX/searchY on the last good spot as the next vertex.
	 * Returns true only when stuck with no AutoPolygonControl; false means keep tracing.
	 */
	private boolean findNextPoint(Vector<Point> points) {

		// Marks left by an earlier call are wiped here, so visited marks only hold within one
		// call.
		makeGrayImage();

		if (apv != null)
			apv.setBackgroundImage(grayImage);

		WritableRaster wr = grayImage.getRaster();

		int numElements = wr.getNumDataElements();

		if (debug) {
			System.out.println("scratchImage number of data elements: " + numElements);
		}

		int lastGoodX = searchX;
		int lastGoodY = searchY;
		boolean lastPointWasGood = true;

		boolean firstStep = true;

		Point dir = null, startDir = null;

		while (lastPointWasGood) {

			// From getRightDirection(m), two getNextDirection steps reach m. The sweep therefore
			// starts 90 degrees off the heading and turns toward it.
			Point checkDir = getRightDirection(momentumX, momentumY);
			startDir = (Point) checkDir.clone();
			boolean triedStartDir = false;

			while (canMove(checkDir) != true) {
				// Coming back to startDir after at least one turn means all 8 neighbours were
				// refused by canMove.
				if (triedStartDir && startDir.equals(checkDir)) {
					System.err
							.println("We tried to check all 8 directions and failed.  We are stuck!");
					finishState = "Tried all 8 directions, but we are stuck! (Strong thresh.)";

					// Without a control there is nobody to ask, so tracing ends.
					if (apc == null)
						return true;

					// ask the user where to continue from
					Point continueFrom = apc.requestUserIntervention();

					// the easiest way to restart us at the correct point is to spiral
					// out from the continueFrom point until we hit a wall in that direction and
					// choose the wall that's the least number of places away as the new startingPoint

					// makeGrayImage will overwrite any previous changes to grayImage, so start
					// anew
					makeGrayImage();
					wr = grayImage.getRaster();
					if (apv != null)
						apv.setBackgroundImage(grayImage);
					continueFrom = spiralOutFrom(continueFrom);

					// head from the last point toward the new one

					Point lastPoint = points.lastElement();
					int nx = 0;
					int ny = 0;

					int xdiff = 0;
					int ydiff = 0;

					xdiff = (int) continueFrom.getX() - (int) lastPoint.getX();
					ydiff = (int) continueFrom.getY() - (int) lastPoint.getY();

					if (xdiff > 0)
						nx = 1;
					else if (xdiff < 0)
						nx = -1;

					if (ydiff > 0)
						ny = 1;
					else if (ydiff < 0)
						ny = -1;

					// Sign of the difference per axis. With the last vertex (10,10) and the
					// continue point (4,15), this gives (-1,1).
					checkDir = new Point(nx, ny);

					searchX = (int) continueFrom.getX();
					searchY = (int) continueFrom.getY();

					lastGoodX = (int) continueFrom.getX();
					lastGoodY = (int) continueFrom.getY();
				}

				// keep checking all 8 directions
				checkDir = getNextDirection((int) checkDir.getX(), (int) checkDir.getY());

				triedStartDir = true;
			}

			byte[] pix = new byte[numElements];

			// 0 in the intensity value and -128 in the ALPHA value equals visited area and no
			// need to connect
			pix[0] = 0;
			// (byte)-128 & 0xff is 128, the alpha value isWallPixel treats as visited.
			pix[1] = -128;

			int dx = (int) checkDir.getX();
			int dy = (int) checkDir.getY();

			wr.setDataElements(searchX, searchY, pix);

			dir = checkDir;
			momentumX = dx;
			momentumY = dy;

			searchX += dx;
			searchY += dy;

			// When we move, we have to do several checks at this point
			//
			// 1. Does the line back to the last point hit a wall?
			//
			// If so, this isn't the point to return, return the last good point.
			//
			// See lineCrossesWall()
			//
			// 2. If we perpendicularly look outward from the wall, how far do we
			// reasonably have to go to get out of the shape?
			//
			// See checkPerpDistance()
			//
			// If we have to go too far to get out of the shape, this isn't the point to
			// return.
			//

			if (lineCrossesWall(points.get(points.size() - 1), searchX, searchY, true) == true) {
				// The step that broke the line is dropped. The vertex becomes lastGoodX/lastGoodY.
				lastPointWasGood = false;
				System.err.println("Making new point because line back to source hit wall");
			} else {

				int distance = checkPerpDistance(points.get(points.size() - 1), searchX, searchY,
						dir);

				if (distance >= maxDistanceFromWall) {

					// On the first step, accept the position anyway so the trace always advances
					// at least one pixel.
					if (firstStep) {
						lastGoodX = searchX;
						lastGoodY = searchY;
						System.err.println("Start point so setting us forward at least this one move");
					}

					lastPointWasGood = false;

					System.err
							.println("Making new point because perp distance was too big: " + distance);
				}

				else {

					lastGoodX = searchX;
					lastGoodY = searchY;
					firstStep = false;

					// Now check the distance to the first point
					//
					// if we are close enough, stop here so the polygon can be closed off.

					if (lineCrossesWall(points.get(0), searchX, searchY, false) == false
							&& distanceBetweenPoints(points.get(0), searchX, searchY) <= maxDistanceFromWall
							&& points != null && points.size() > 5) {

						System.err.println("Making new point because we can close the poly off!");
						return false;
					}
				}

				if (debug == true) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						System.out.println("Interrupted while sleeping in findNextPoint!");
					}
				}
			}
		}

		searchX = lastGoodX;
		searchY = lastGoodY;

		return false;
	}

	/**
	 * Probes left, right, up and down for the nearest strong-threshold wall. Returns the last open
	 * pixel before it.
	 */
	private Point spiralOutFrom(Point continueFrom) {

		System.out.println("spiralOutFrom: " + continueFrom.getX() + ", " + continueFrom.getY());

		Point bestPoint = null;
		final int INFINITY = Integer.MAX_VALUE;
		int distance = INFINITY;

		int x = (int) continueFrom.getX();
		int y = (int) continueFrom.getY();
		int dist;

		// Ends at the latest at the image edge, since out of bounds counts as wall. Ties keep the
		// earlier direction (left, right, up, down).
		for (dist = 1; isWallPixel(x - dist, y, true, false) != true; dist++)
			;

		System.out.println("Left is " + dist + " pixels from wall");
		if (dist < distance) {
			// A wall 3 pixels to the left gives (x-2, y).
			bestPoint = new Point((x - dist) + 1, y);
			distance = dist;
		}

		for (dist = 1; isWallPixel(x + dist, y, true, false) != true; dist++)
			;

		System.out.println("Right is " + dist + " pixels from wall");
		if (dist < distance) {
			bestPoint = new Point((x + dist) - 1, y);
			distance = dist;
		}

		for (dist = 1; isWallPixel(x, y - dist, true, false) != true; dist++)
			;

		System.out.println("Up is " + dist + " pixels from wall");
		if (dist < distance) {
			bestPoint = new Point(x, (y - dist) + 1);
			distance = dist;
		}

		for (dist = 1; isWallPixel(x, y + dist, true, false) != true; dist++)
			;

		System.out.println("Down is " + dist + " pixels from wall");
		if (dist < distance) {
			bestPoint = new Point(x, (y + dist) - 1);
			distance = dist;
		}

		return bestPoint;
	}

	@SuppressWarnings("unused")
	private void setPointAsVisited(int x, int y) {

		WritableRaster wr = grayImage.getRaster();
		int numElements = wr.getNumDataElements();
		byte[] pix = new byte[numElements];

		// we set -128 in the alpha channel to signify that this has
		// already been visited and doesn't need to be connected at the end

		pix[0] = 0;
		pix[1] = -128;

		wr.setDataElements(x, y, pix);
	}

	/**
	 * Uses the weak band, so only pixels far from startingValue block the line. Visited pixels
	 * never block it.
	 */
	public boolean lineCrossesWall(Point p, int x, int y, boolean print) {

		Point[] checkPoints = Bresenham.lineBresenham(x, y, p.x, p.y);

		// cycle through the line and check weak threshold values for walls
		//
		// if we find a wall return true

		for (int i = 0; i < checkPoints.length; i++) {
			if (isWallPixel(checkPoints[i].x, checkPoints[i].y, false, print) == true) {

				if (print)
					System.err.println("  Line crosses wall from pix (" + x + "," + y + ") to ("
							+ p.x + "," + p.y + ") at (" + checkPoints[i].x + ","
							+ checkPoints[i].y + ")");

				return true;
			}
		}

		return false;
	}

	/**
	 * Largest free run along perpendicular probes from the line between p and (x,y), capped early
	 * once it passes maxDistanceFromWall.
	 */
	public int checkPerpDistance(Point p, int x, int y, Point direction) {

		// get slope between the last point and the moved point, then for every
		// point on that line look out perpendicularly until we hit a wall

		float slope = (float) (y - p.y) / (float) (x - p.x);
		// Float division does not throw. A vertical segment gives an infinite slope and pslope
		// -0.0, and a horizontal one gives an infinite pslope.
		float pslope = -1 / slope;

		Point perp = getRightDirection(direction.x, direction.y);

		Point[] checkPoints = Bresenham.lineBresenham(x, y, p.x, p.y);

		float x2 = 0, y2 = 0;
		int maxDistance = 0;

		for (int i = 0; i < (checkPoints.length) - 1; i++) {

			// go perpendicularly for maxDistanceFromWall pixels from checkPoints[i]
			// to check if we can make useful progress from there

			setBresLinePoint(checkPoints[i]);

			x2 = 0;
			y2 = 0;

			// choose x2 and y2 such that they satisify y2cur = pslope * (x2cur - xcur) +
			// ycur
			//
			// JAVA.AWT.POINT is (HORIZONTAL, VERTICAL) so +X is TO THE RIGHT! and +Y is DOWN!
			//
			// need to lengthen x2y2perp line to maxDistanceFromWall (in addition to +1 fudge factor)

			if (pslope == Float.NEGATIVE_INFINITY || pslope == Float.POSITIVE_INFINITY
					|| pslope == Float.NaN) {
				// then we're dealing with a straight perpendicular line

				if (p.x < checkPoints[i].x)
					y2 = checkPoints[i].y + maxDistanceFromWall + 1; // DOWN
				else
					y2 = checkPoints[i].y - maxDistanceFromWall + 1; // UP

				x2 = checkPoints[i].x;
			}

			else if (pslope >= 1 || pslope <= -1) {

				if (p.x < checkPoints[i].x)
					y2 = checkPoints[i].y + maxDistanceFromWall + 1; // DOWN
				else
					y2 = checkPoints[i].y - maxDistanceFromWall + 1; // UP

				// pslope 2, point (10,10), p.x < 10: y2 = 18, x2 = (8 + 20) / 2 = 14, so the probe
				// ends at (14,18).
				x2 = (y2 - checkPoints[i].y + (pslope * checkPoints[i].x)) / pslope;

			}

			else if ((pslope < 1 && pslope >= 0) || (pslope <= 0 && pslope >= -1)) {

				if (p.y < checkPoints[i].y)
					x2 = checkPoints[i].x - maxDistanceFromWall + 1; // LEFT
				else
					x2 = checkPoints[i].x + maxDistanceFromWall + 1; // RIGHT

				// pslope 0.5, point (10,10), p.y < 10: x2 = 4, y2 = 0.5 * -6 + 10 = 7.
				y2 = (pslope * (x2 - checkPoints[i].x)) + checkPoints[i].y;

			}

			Point[] cp = Bresenham.lineBresenham(checkPoints[i].x, checkPoints[i].y, (int) x2,
					(int) y2);

			// Counts open pixels from the line point until the first strong-threshold wall.
			int dist = 0;

			for (int j = 0; j < cp.length; j++) {

				bresPerpPoint = cp[j];

				// count up the number of free pixels before we hit a wall
				if (isWallPixel(cp[j].x, cp[j].y, true, false) == true)
					break;
				else
					dist++;

				if (debug == true) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (dist > maxDistance)
				maxDistance = dist;

			// Any probe over the limit already decides the caller's test.
			if (maxDistance > maxDistanceFromWall)
				return maxDistance;
		}

		return maxDistance;
	}

	/**
	 * Refuses existing vertices, off-image moves and intensities outside the strong band. Alpha is
	 * ignored, so a visited pixel, stored with intensity 0, passes only when startingValue is 20
	 * or less.
	 */
	public boolean canMove(Point dir) {

		// given x, y and some direction dir, see if we can move
		//
		// we can move if we aren't hitting a point on the polygon, don't run off the
		// edge of the image and the pixel is within the strong threshold of the
		// starting value

		if (pointExists(dir.x + searchX, dir.y + searchY) == true)
			return false;

		WritableRaster wr = grayImage.getRaster();
		int numElements = wr.getNumDataElements();

		if (searchX + dir.getX() < 0 || searchX + dir.getX() >= wr.getWidth()
				|| searchY + dir.getY() < 0 || searchY + dir.getY() >= wr.getHeight())
			return false;

		byte[] pix = new byte[numElements];

		wr.getDataElements(searchX + (int) dir.getX(), searchY + (int) dir.getY(), pix);
		int intensity = pix[0] & 0xff;

		if (startingValue - strong_threshold <= intensity && intensity <= startingValue
				+ strong_threshold)
			return true;
		else
			return false;
	}

	// given the momentum (mx, my), we return the first direction to check

	public Point getRightDirection(int mx, int my) {

		// Maps the heading to the direction 90 degrees to one side, e.g. (1,0) to (0,1).
		if (mx == 0 && my == 1)
			return new Point(-1, 0);

		else if (mx == 1 && my == 1)
			return new Point(-1, 1);

		else if (mx == 1 && my == 0)
			return new Point(0, 1);

		else if (mx == 1 && my == -1)
			return new Point(1, 1);

		else if (mx == 0 && my == -1)
			return new Point(1, 0);

		else if (mx == -1 && my == -1)
			return new Point(1, -1);

		else if (mx == -1 && my == 0)
			return new Point(0, -1);

		else
			// this handles the remaining cases, including momentum that is completely 0

			return new Point(-1, -1);
	}

	// returns the direction one step around from (mx, my), used to cycle
	// through all 8 directions

	public Point getNextDirection(int mx, int my) {

		// Cycles (0,1), (1,1), (1,0), (1,-1), (0,-1), (-1,-1), (-1,0), (-1,1) and back; 8 calls
		// return to the start.
		if (mx == 0 && my == 1)
			return new Point(1, 1);

		else if (mx == 1 && my == 1)
			return new Point(1, 0);

		else if (mx == 1 && my == 0)
			return new Point(1, -1);

		else if (mx == 1 && my == -1)
			return new Point(0, -1);

		else if (mx == 0 && my == -1)
			return new Point(-1, -1);

		else if (mx == -1 && my == -1)
			return new Point(-1, 0);

		else if (mx == -1 && my == 0)
			return new Point(-1, 1);

		else
			// this handles the remaining cases, including momentum that is completely 0

			return new Point(0, 1);
	}

	public void dispose() {
	}

	public Point getBresLinePoint() {
		return bresLinePoint;
	}

	public void setBresLinePoint(Point bresLinePoint) {
		this.bresLinePoint = bresLinePoint;
	}

	public synchronized Point getBresPerpPoint() {
		return bresPerpPoint;
	}

	public synchronized void setBresPerpPoint(Point bresPerpPoint) {
		this.bresPerpPoint = bresPerpPoint;
	}

	public String getFinishState() {
		return finishState;
	}

	/**
	 * Static, so this stops a trace on any instance.
	 */
	public static void setShouldStop(boolean b) {
		shouldStop = b;

	}

	public void setAutoPolyControl(AutoPolygonControl apc) {
		this.apc = apc;

	}
}
