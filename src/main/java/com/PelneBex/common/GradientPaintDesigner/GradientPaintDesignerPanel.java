/*
 * Builds an editor for a GradientPaint: start and end color choosers on the top row, a cyclic
 * check box across the second row, and a preview panel filling the rest. The choosers and the
 * check box each push their value into the preview panel through a listener, so the preview holds
 * the current gradient that getGradientPaint and setGradientPaint read and replace. Each control
 * is created lazily by a getter that initialize calls once.
 */
package com.PelneBex.common.GradientPaintDesigner;

import com.PelneBex.common.ColorChoicePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GradientPaintDesignerPanel extends JPanel {

	private static final long serialVersionUID = 2001530119322280629L;
	private JCheckBox cyclicGradient = null;
	private ColorChoicePanel startColor = null;
	private ColorChoicePanel endColor = null;
	private GradientPaintDisplayPanel gradientPaintDisplayPanel = null;

	/**
	 * This is the default constructor
	 */
	public GradientPaintDesignerPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// The display row spans both columns and has weighty 1.0, against 0.3 for the color row
		// and none for the check box row, so 130 extra pixels of height give 100 to the preview
		// and 30 to the choosers.
		GridBagConstraints displayConstraints = new GridBagConstraints();
		displayConstraints.gridx = 0;
		displayConstraints.gridwidth = 2;
		displayConstraints.fill = GridBagConstraints.BOTH;
		displayConstraints.weightx = 1.0;
		displayConstraints.weighty = 1.0;
		displayConstraints.gridy = 2;
		// Equal weightx on both choosers splits the top row's width evenly between columns 0 and
		// 1.
		GridBagConstraints endColorConstraints = new GridBagConstraints();
		endColorConstraints.anchor = GridBagConstraints.CENTER;
		endColorConstraints.weighty = 0.3;
		endColorConstraints.gridx = 1;
		endColorConstraints.gridy = 0;
		endColorConstraints.weightx = 1.0;
		endColorConstraints.gridheight = 1;
		endColorConstraints.fill = GridBagConstraints.BOTH;
		GridBagConstraints startColorConstraints = new GridBagConstraints();
		startColorConstraints.gridx = 0;
		startColorConstraints.anchor = GridBagConstraints.CENTER;
		startColorConstraints.weightx = 1.0;
		startColorConstraints.fill = GridBagConstraints.BOTH;
		startColorConstraints.weighty = 0.3;
		startColorConstraints.gridy = 0;
		startColorConstraints.gridheight = 1;
		this.setLayout(new GridBagLayout());
		this.setSize(new Dimension(600, 400));
		// With no weighty, the check box row keeps its preferred height while the other rows
		// stretch.
		GridBagConstraints cyclicConstraints = new GridBagConstraints();
		cyclicConstraints.fill = GridBagConstraints.HORIZONTAL;
		cyclicConstraints.anchor = GridBagConstraints.CENTER;
		cyclicConstraints.gridy = 1;
		cyclicConstraints.gridx = 0;
		cyclicConstraints.gridheight = 1;
		cyclicConstraints.gridwidth = 2;
		// The listeners reach the preview through the gradientPaintDisplayPanel field, which the
		// last add below sets before any user input can fire them.
		this.add(getStartColorChoicePanel(), startColorConstraints);
		this.add(getEndColorChoicePanel(), endColorConstraints);
		this.add(getCyclicGradientCheckBox(), cyclicConstraints);
		this.add(getGradientPaintDisplayPanel(), displayConstraints);
	}

	private JCheckBox getCyclicGradientCheckBox() {
		if (cyclicGradient == null) {
			cyclicGradient = new JCheckBox();
			cyclicGradient.setText("Cyclic Gradient");
			cyclicGradient
					.setToolTipText("Check this to create a cyclic gradient.  Uncheck for a linear gradient.");
			// Toggling the box switches the preview between cyclic and linear and rebuilds its
			// paint.
			cyclicGradient.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					gradientPaintDisplayPanel.setCyclic(cyclicGradient
							.isSelected());
				}
			});
		}
		return cyclicGradient;
	}

	private ColorChoicePanel getStartColorChoicePanel() {
		if (startColor == null) {
			startColor = new ColorChoicePanel(Color.BLACK);
			startColor.setBorder(BorderFactory.createTitledBorder(null,
					"Start Color", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
					javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
					null));
			// Only "selected_color" changes are heard; the new color is read back from the
			// chooser, not from the event, and the preview rebuilds its paint.
			startColor
					.addPropertyChangeListener("selected_color",
							new java.beans.PropertyChangeListener() {
								public void propertyChange(
										java.beans.PropertyChangeEvent e) {
									System.out.println("propertyChange(color)");
									gradientPaintDisplayPanel
											.setStartColor(startColor
													.getColor());
								}
							});
		}
		return startColor;
	}

	private ColorChoicePanel getEndColorChoicePanel() {
		if (endColor == null) {
			endColor = new ColorChoicePanel(Color.WHITE);
			endColor.setBorder(BorderFactory.createTitledBorder(null,
					"End Color", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
					javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
					null));
			// Same wiring as the start chooser, feeding setEndColor instead.
			endColor
					.addPropertyChangeListener("selected_color",
							new java.beans.PropertyChangeListener() {
								public void propertyChange(
										java.beans.PropertyChangeEvent e) {
									System.out.println("propertyChange(color)");
									gradientPaintDisplayPanel
											.setEndColor(endColor.getColor());
								}
							});
		}
		return endColor;
	}

	/**
	 * This method initializes gradientPaintDisplayPanel
	 */
	private GradientPaintDisplayPanel getGradientPaintDisplayPanel() {
		if (gradientPaintDisplayPanel == null) {
			gradientPaintDisplayPanel = new GradientPaintDisplayPanel();
		}
		return gradientPaintDisplayPanel;
	}

	public GradientPaint getGradientPaint() {
		return this.gradientPaintDisplayPanel.getGradientPaint();
	}

	/**
	 * Only the preview is updated; the choosers and the check box keep their own values.
	 */
	public void setGradientPaint(GradientPaint gp) {
		this.gradientPaintDisplayPanel.setGradientPaint(gp);
	}
	
	public static void main(String[] args) {
		JFrame f = new JFrame("GradientPaintDesignerPanel Test");
		f.getContentPane().add(new GradientPaintDesignerPanel());
		f.setSize(800,600);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}
}
