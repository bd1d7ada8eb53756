/*
 * Draws a GradientPaint over the whole panel and lets the user drag its two end points with the
 * left mouse button. The points, colors and cyclic flag are the state; each setter and the drag,
 * press and release handlers change them and then call createPaint, which rebuilds the cached
 * paint and schedules a repaint. During a drag, draggingPoint aliases startPoint or endPoint, so
 * moving it moves that end of the gradient.
 */
package com.PelneBex.common.GradientPaintDesigner;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

public class GradientPaintDisplayPanel extends JPanel implements MouseMotionListener, MouseListener {

	private GradientPaint paint = null;
	
	private Color endColor = Color.WHITE;
	private Color startColor = Color.BLACK;
	private Point2D startPoint = new Point2D.Float(50.0F, 50.0F);
	private Point2D endPoint = new Point2D.Float(100.0F, 100.0F);
	private boolean cyclic = false;
	private static final long serialVersionUID = 4836792870770262966L;
	private Point2D draggingPoint = null;
	/**
	 * This is the default constructor
	 */
	public GradientPaintDisplayPanel() {
		super();
		// The initial gradient runs black at (50,50) to white at (100,100), non-cyclic.
		paint = new GradientPaint(startPoint,startColor,endPoint,endColor,cyclic);
		addMouseMotionListener(this);
		addMouseListener(this);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(paint);
		g2d.fillRect(0,0,this.getWidth(),this.getHeight());
		// Reference comparison marks the dragged handle red; each handle is a 9-pixel disc centred
		// on its point with a 5-pixel white core.
		if (draggingPoint == startPoint)
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.BLACK);
		g2d.fillOval((int)startPoint.getX() - 4, (int)startPoint.getY() - 4, 9, 9);
		g2d.setColor(Color.WHITE);
		g2d.fillOval((int)startPoint.getX() - 2, (int)startPoint.getY() - 2, 5, 5);
		if (draggingPoint == endPoint)
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.BLACK);
		g2d.fillOval((int)endPoint.getX() - 4, (int)endPoint.getY() - 4, 9, 9);
		g2d.setColor(Color.WHITE);
		g2d.fillOval((int)endPoint.getX() - 2, (int)endPoint.getY() - 2, 5, 5);
	}

	/**
	 * @return Returns the endColor.
	 */
	public Color getEndColor() {
		return endColor;
	}

	/**
	 * @param endColor
	 *            The endColor to set.
	 */
	public void setEndColor(Color endColor) {
		this.endColor = endColor;
		createPaint();
	}

	/**
	 * @return Returns the startColor.
	 */
	public Color getStartColor() {
		return startColor;
	}

	/**
	 * @param startColor
	 *            The startColor to set.
	 */
	public void setStartColor(Color startColor) {
		this.startColor = startColor;
		createPaint();
	}

	/**
	 * @return Returns the cyclic.
	 */
	public boolean isCyclic() {
		return cyclic;
	}

	/**
	 * @param cyclic
	 *            The cyclic to set.
	 */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		createPaint();
	}

	/**
	 * paintComponent draws only this cached paint, so it must be rebuilt after each state change.
	 */
	private void createPaint() {
		paint = new GradientPaint(startPoint,startColor,endPoint,endColor,cyclic);
		repaint();
	}
	
	public GradientPaint getGradientPaint() {
		// Built fresh from the fields rather than returning the cached paint.
		return new GradientPaint(startPoint,startColor,endPoint,endColor,cyclic);
	}

	public void setGradientPaint(GradientPaint gp){
		this.startPoint = gp.getPoint1();
		this.endPoint = gp.getPoint2();
		this.startColor = gp.getColor1();
		this.endColor = gp.getColor2();
		this.cyclic = gp.isCyclic();
		createPaint();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e) {
		if (draggingPoint != null) {
			// Clamps into the panel: in a 600x400 panel a drag to (-5, 700) lands at (0, 400).
			double x = e.getX() < 0 ? 0 : e.getX();
			double y = e.getY() < 0 ? 0 : e.getY();
			x = x > this.getWidth() ? this.getWidth() : x;
			y = y > this.getHeight() ? this.getHeight() : y;
			draggingPoint.setLocation(x,y);
			createPaint();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			int tx = e.getX();
			int ty = e.getY();
			// Each point has a 13x13 hit square; start is tested first, so it wins where they
			// overlap. With start at (50,50), a press at (55,44) gives offsets 5 and 6 and grabs
			// start.
			if (Math.abs(tx - startPoint.getX()) <= 6 && Math.abs(ty - startPoint.getY()) <= 6) {
				draggingPoint = startPoint;
				createPaint();
			} else if (Math.abs(tx - endPoint.getX()) <= 6 && Math.abs(ty - endPoint.getY()) <= 6) {
				draggingPoint = endPoint;
				createPaint();
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		// Any button release ends the drag and repaints the handle black.
		draggingPoint = null;
		createPaint();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
	}

}
