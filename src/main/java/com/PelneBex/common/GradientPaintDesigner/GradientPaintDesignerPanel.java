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

/**
 * Editor combining two color choosers, a cyclic toggle and a draggable preview; the preview holds
 * the only copy of the gradient state.
 */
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
	 * 
	 * @return void
	 */
	private void initialize() {
		// Row 2 spans both columns and takes all the remaining vertical weight, so the preview
		// grows while the color rows (weighty 0.3) stay smaller.
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridwidth = 2;
		gridBagConstraints7.fill = GridBagConstraints.BOTH;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.weighty = 1.0;
		gridBagConstraints7.gridy = 2;
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.anchor = GridBagConstraints.CENTER;
		gridBagConstraints6.weighty = 0.3;
		gridBagConstraints6.gridx = 1;
		gridBagConstraints6.gridy = 0;
		gridBagConstraints6.weightx = 1.0;
		gridBagConstraints6.gridheight = 1;
		gridBagConstraints6.fill = GridBagConstraints.BOTH;
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.anchor = GridBagConstraints.CENTER;
		gridBagConstraints5.weightx = 1.0;
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.weighty = 0.3;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.gridheight = 1;
		// The layout must be set before the add calls below, which pass GridBagConstraints.
		this.setLayout(new GridBagLayout());
		this.setSize(new Dimension(600, 400));
		// The checkbox row spans both columns and only fills horizontally, so it never takes extra
		// height.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 2;
		this.add(getColorChoicePanel(), gridBagConstraints5);
		this.add(getEndColorChoicePanel(), gridBagConstraints6);
		this.add(getJCheckBox(), gridBagConstraints);
		// The display panel must be created here, before any listener fires, because every
		// listener and the public getters dereference gradientPaintDisplayPanel without a null
		// check.
		this.add(getGradientPaintDisplayPanel(), gridBagConstraints7);
	}

	private JCheckBox getJCheckBox() {
		if (cyclicGradient == null) {
			cyclicGradient = new JCheckBox();
			cyclicGradient.setText("Cyclic Gradient");
			cyclicGradient
					.setToolTipText("Check this to create a cyclic gradient.  Uncheck for a linear gradient.");
			cyclicGradient.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Only the display panel's flag is updated; the checkbox starts unchecked,
					// matching the display's default of non-cyclic.
					gradientPaintDisplayPanel.setCyclic(cyclicGradient
							.isSelected());
				}
			});
		}
		return cyclicGradient;
	}

	private ColorChoicePanel getColorChoicePanel() {
		if (startColor == null) {
			// Black matches the display panel's default start color, so the chooser and preview
			// agree before any change.
			startColor = new ColorChoicePanel(Color.BLACK);
			startColor.setBorder(BorderFactory.createTitledBorder(null,
					"Start Color", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
					javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
					null));
			// Only "selected_color" changes are forwarded; other property changes on the chooser
			// are ignored.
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
			// White matches the display panel's default end color.
			endColor = new ColorChoicePanel(Color.WHITE);
			endColor.setBorder(BorderFactory.createTitledBorder(null,
					"End Color", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
					javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
					null));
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

	/**
	 * Returns whatever the preview currently holds, including dragged points.
	 */
	public GradientPaint getGradientPaint() {
		return this.gradientPaintDisplayPanel.getGradientPaint();
	}

	/**
	 * Colors, points and cyclic flag all come from gp, but the choosers and checkbox are not
	 * updated to match.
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
