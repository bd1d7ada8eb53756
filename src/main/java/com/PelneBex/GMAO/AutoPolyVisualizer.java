/*
 * Draws the live state of an AutoPolygon over its source image at double size: the points found so
 * far, the search position, its momentum and two Bresenham points. A thread running run() requests
 * a repaint about every 5 ms; paintComponent reads the point list while holding the AutoPolygon's
 * monitor.
 */
package com.PelneBex.GMAO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.JPanel;

public class AutoPolyVisualizer extends JPanel implements Runnable {
    Image background = null;
    AutoPolygon myAP = null;

    public AutoPolyVisualizer(Image i, AutoPolygon ap) {
	background = i;
	myAP = ap;
    }

    public void setBackgroundImage(Image i) {
	background = i;
    }

    /**
     * Loops forever; an interrupt is only logged and the repainting continues.
     */
    public void run() {
	while (true) {
	    repaint();
	    try {
		Thread.sleep(5);
	    }
	    catch (InterruptedException e) {
		System.out.println("Sleep interrupted!!");
	    }
	}
    }

    public Dimension getPreferredSize() {
	// Twice the image size to match the 2x scaling in paintComponent; a background image must be
	// set first.
	return new Dimension(2*background.getWidth(null), 2*background.getHeight(null));
    }


    Dimension min = new Dimension(400,300);
    private static final double scaleSize = 2.0;

    public Dimension getMinimumSize() {
	return min;
    }
    private static final AffineTransform scaler = AffineTransform.getScaleInstance(scaleSize, scaleSize);

    public void paintComponent(Graphics g) {
	super.paintComponent(g);
	Graphics2D g2 = (Graphics2D)g;
	AffineTransform at = g2.getTransform();
	// A 2x scale on top of the translation to this panel. It is restored at the end.
	g2.transform(scaler);
	g2.drawImage(background,0,0,null);
	// Locks the polygon so the point list is not changed while it is being drawn.
	synchronized(myAP) {
	    Vector p = myAP.getPoints();
	    if (p == null) {
		g2.setTransform(at);
		return;
	    }
	    for (int i = 0; i < p.size(); i++) {
		g2.setColor(Color.GREEN);
		Point pp = (Point)p.get(i);
		g2.drawOval((int)pp.getX()-1, (int)pp.getY()-1, 3, 3);
		g2.setColor(Color.BLUE);
		if (i > 0) {
		    Point p2 = (Point)p.get(i-1);
		    g2.drawLine((int)pp.getX(), (int)pp.getY(), (int)p2.getX(), (int)p2.getY());
		}
	    }
	}
	g2.setColor(Color.CYAN);
	g2.drawOval(myAP.getSearchX()-1,myAP.getSearchY()-1,3,3);
	g2.setColor(Color.RED);
	// The momentum is drawn five times longer, e.g. momentum (2,-1) from (10,10) ends at (20,5) in
	// image coordinates.
	g2.drawLine(myAP.getSearchX(), myAP.getSearchY(), myAP.getSearchX()+5*myAP.getMomentumX(), myAP.getSearchY()+5*myAP.getMomentumY());

	Point blp = myAP.getBresLinePoint();
	if (blp != null) {
	    g2.setColor(Color.ORANGE);
	    g2.drawOval(blp.x-1,blp.y-1,3,3);
	}

	blp = myAP.getBresPerpPoint();
	if (blp != null) {
	    g2.setColor(Color.MAGENTA);
	    g2.drawOval(blp.x-1,blp.y-1,3,3);
	}
	g2.setTransform(at);
    }

    
}
