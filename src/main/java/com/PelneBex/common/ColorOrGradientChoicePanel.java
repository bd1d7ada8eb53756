package com.PelneBex.common;

import com.PelneBex.common.GradientPaintDesigner.GradientPaintDesignerPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A swatch showing a color, a gradient or nothing. Clicking it opens a menu to choose a color
 * (JColorChooser), a gradient (GradientPaintDesignerPanel in an OK/Cancel dialog) or none.
 * <p>
 * None is offered only once setNullString has given it a name, e.g. "Default"; that text is shown
 * on the swatch while nothing is chosen, and getColorOrGradient then returns null.
 */
public class ColorOrGradientChoicePanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 6021954871735203360L;
	private ColorOrGradient colorOrGradient = null;
	private String nullString = null;
	private JPopupMenu menu = null;
	private JMenuItem noneItem = null;

	/**
	 * Starts with black.
	 */
	public ColorOrGradientChoicePanel() {
		this(Color.BLACK);
	}

	public ColorOrGradientChoicePanel(Color c) {
		super();
		setColor(c);
		this.setPreferredSize(new Dimension(60, 25));
		this.setToolTipText("Click to choose a color or a gradient");

		menu = new JPopupMenu();
		JMenuItem item = new JMenuItem("Color...");
		item.setActionCommand("color");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Gradient...");
		item.setActionCommand("gradient");
		item.addActionListener(this);
		menu.add(item);
		noneItem = new JMenuItem();
		noneItem.setActionCommand("none");
		noneItem.addActionListener(this);

		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				menu.show(ColorOrGradientChoicePanel.this, e.getX(), e.getY());
			}
		});
	}

	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if ("color".equals(command)) {
			Color start = colorOrGradient == null ? Color.WHITE : colorOrGradient.getColor();
			Color chosen = JColorChooser.showDialog(this, "Choose a color", start);
			if (chosen != null)
				setColor(chosen);
		} else if ("gradient".equals(command)) {
			GradientPaintDesignerPanel designer = new GradientPaintDesignerPanel();
			designer.setPreferredSize(new Dimension(400, 300));
			// Only an existing gradient seeds the designer; a plain color starts from its default.
			if (colorOrGradient != null && colorOrGradient.getGradientPaint() != null)
				designer.setGradientPaint(colorOrGradient.getGradientPaint());
			int answer = JOptionPane.showConfirmDialog(this, designer, "Choose a gradient",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (answer == JOptionPane.OK_OPTION)
				setColorOrGradient(new ColorOrGradient(designer.getGradientPaint()));
		} else if ("none".equals(command)) {
			setColorOrGradient(null);
		}
	}

	/**
	 * A null color means none.
	 */
	public void setColor(Color c) {
		if (c == null)
			setColorOrGradient(null);
		else
			setColorOrGradient(new ColorOrGradient(c));
	}

	/**
	 * Names the "none" choice and adds it to the menu; a null string removes it again.
	 */
	public void setNullString(String s) {
		this.nullString = s;
		if (s == null) {
			menu.remove(noneItem);
		} else {
			noneItem.setText(s);
			if (noneItem.getParent() != menu)
				menu.add(noneItem);
		}
		repaint();
	}

	/**
	 * @return the choice, or null for none
	 */
	public ColorOrGradient getColorOrGradient() {
		return colorOrGradient;
	}

	public void setColorOrGradient(ColorOrGradient cog) {
		this.colorOrGradient = cog;
		repaint();
	}

	/**
	 * Fills the area inside the border with the color, or writes the null string when none is
	 * chosen. A gradient's points belong to the area it was designed on, so the swatch shows its
	 * two colors running from left to right instead.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		if (colorOrGradient != null) {
			Graphics2D g2d = (Graphics2D) g;
			GradientPaint gp = colorOrGradient.getGradientPaint();
			if (gp == null)
				g2d.setPaint(colorOrGradient.getColor());
			else
				g2d.setPaint(new GradientPaint(in.left, in.top, gp.getColor1(), in.left + w, in.top, gp.getColor2()));
			g2d.fillRect(in.left, in.top, w, h);
		} else if (nullString != null) {
			FontMetrics fm = g.getFontMetrics();
			g.setColor(getForeground());
			g.drawString(nullString, in.left + (w - fm.stringWidth(nullString)) / 2,
					in.top + (h - fm.getHeight()) / 2 + fm.getAscent());
		}
	}
}
