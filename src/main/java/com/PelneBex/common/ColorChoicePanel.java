package com.PelneBex.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

/**
 * A swatch showing one color. Clicking it opens a JColorChooser; a new choice is kept and
 * announced as the property "selected_color". setColor does not fire, so only user choices reach
 * the listeners.
 */
public class ColorChoicePanel extends JPanel {

	private static final long serialVersionUID = -3427412958812416187L;
	private Color color = Color.BLACK;

	public ColorChoicePanel() {
		this(Color.BLACK);
	}

	public ColorChoicePanel(Color c) {
		super();
		this.color = c;
		this.setPreferredSize(new Dimension(50, 25));
		this.setToolTipText("Click to choose a color");
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				chooseColor();
			}
		});
	}

	/**
	 * Shows the chooser; Cancel (a null result) or the same color changes nothing.
	 */
	private void chooseColor() {
		Color chosen = JColorChooser.showDialog(this, "Choose a color", color);
		if (chosen != null && !chosen.equals(color)) {
			Color old = color;
			setColor(chosen);
			firePropertyChange("selected_color", old, chosen);
		}
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		this.color = c;
		repaint();
	}

	/**
	 * Fills the area inside the border with the color, so a titled border stays readable.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (color == null)
			return;
		Insets in = getInsets();
		g.setColor(color);
		g.fillRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
	}
}
