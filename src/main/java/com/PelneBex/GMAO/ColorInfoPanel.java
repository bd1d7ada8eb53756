package com.PelneBex.GMAO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

// The foreground and background colours of the toolbar, shown as two
// overlapping boxes: the foreground in front at the top left, the
// background behind it at the bottom right.  One of them is the target
// of the eyedropper and is drawn highlighted.  Clicking a box makes it the
// target; clicking anywhere else in the panel resets the colours to black
// and white, or swaps them if they already are black and white.
public class ColorInfoPanel extends JPanel {
	Color foreground = Color.BLACK;
	Color background = Color.WHITE;
	// Which box the eyedropper sets
	boolean foregroundIsTarget = true;

	Rectangle foregroundBox = new Rectangle(3, 3, 22, 16);
	Rectangle backgroundBox = new Rectangle(15, 13, 22, 16);
	static final Color HIGHLIGHT = new Color(0, 90, 255);

	public ColorInfoPanel() {
		Dimension size = new Dimension(40, 32);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The foreground box is in front, so it wins where they overlap
				if (foregroundBox.contains(e.getPoint()))
					foregroundIsTarget = true;
				else if (backgroundBox.contains(e.getPoint()))
					foregroundIsTarget = false;
				else if ((Color.BLACK.equals(foreground) && Color.WHITE.equals(background))
						|| (Color.WHITE.equals(foreground) && Color.BLACK.equals(background))) {
					Color t = foreground;
					foreground = background;
					background = t;
				} else {
					foreground = Color.BLACK;
					background = Color.WHITE;
				}
				repaint();
			}
		});
	}

	public Color getForegroundColor() {
		return foreground;
	}

	public Color getBackgroundColor() {
		return background;
	}

	// The eyedropper picked a colour: it goes to the target box
	public void setPickedColor(Color c) {
		if (foregroundIsTarget)
			foreground = c;
		else
			background = c;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintBox(g, backgroundBox, background, !foregroundIsTarget);
		paintBox(g, foregroundBox, foreground, foregroundIsTarget);
	}

	void paintBox(Graphics g, Rectangle r, Color c, boolean target) {
		g.setColor(c);
		g.fillRect(r.x, r.y, r.width, r.height);
		if (target) {
			// A two pixel highlight just inside a black edge
			g.setColor(HIGHLIGHT);
			g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
			g.drawRect(r.x + 2, r.y + 2, r.width - 5, r.height - 5);
			g.setColor(Color.BLACK);
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		} else {
			g.setColor(Color.GRAY);
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		}
	}
}
