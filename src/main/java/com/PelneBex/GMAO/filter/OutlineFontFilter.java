/*
 * Builds a form for font outline settings and converts its controls to and from an
 * OutlineFontFilterState. The constructor runs initialize, which creates each control through its
 * lazy getter and places labels in column 0 and controls in column 1 of a grid. getFilterState and
 * setFilterState then read and write those same fields directly, so they rely on initialize having
 * run first. Opacity is held on the slider as a whole percent and in the state as a fraction.
 */
package com.PelneBex.GMAO.filter;

import com.PelneBex.common.ColorOrGradientChoicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class OutlineFontFilter extends JPanel
	implements FilterGUI
{
	private javax.swing.JLabel outlineSizeLabel = null;
	private JFormattedTextField outlineSize = null;
	private javax.swing.JLabel colorLabel = null;
	private ColorOrGradientChoicePanel colorOrGradientChoicePanel = null;
	private JLabel xLabel = null;
	private JSlider xOffset = null;
	private JLabel yLabel = null;
	private JSlider yOffset = null;
	private JLabel opacityLabel = null;
	private JSlider opacity = null;

	/**
	 * This method initializes outlineSize	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getOutlineSizeField()
	{
		// Built only on the first call, and initialize makes that call, so the field exists before
		// getFilterState reads it. The starting value is an Integer, which matches the Integer
		// cast in getFilterState.
		if(outlineSize == null)
		{
			outlineSize = new JFormattedTextField();
			outlineSize.setColumns(5);
			outlineSize.setToolTipText("Size of outline for font");		
			outlineSize.setValue(new Integer(6));
		}
		return outlineSize;
	}
	/**
	 * This method initializes colorOrGradientChoicePanel	
	 * 	
	 * @return com.PelneBex.common.ColorOrGradientChoicePanel	
	 */
	private ColorOrGradientChoicePanel getColorOrGradientChoicePanel()
	{
		if(colorOrGradientChoicePanel == null)
		{
			colorOrGradientChoicePanel = new ColorOrGradientChoicePanel();
		}
		return colorOrGradientChoicePanel;
	}
	/**
	 * This method initializes xOffset	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getXOffset()
	{
		if(xOffset == null)
		{
			xOffset = new JSlider();
			// JSlider starts with a range of 0 to 100 and a value of 50. Lowering the minimum
			// first, then setting 0, then cutting the maximum leaves a range of -30 to 30 centred
			// on 0, and the value never has to be clamped on the way.
			xOffset.setMinimum(-30);
			xOffset.setMinorTickSpacing(1);
			xOffset.setName("xOffset");
			xOffset.setPaintLabels(true);
			xOffset.setPaintTicks(true);
			xOffset.setValue(0);
			xOffset.setMaximum(30);
			xOffset.setMajorTickSpacing(5);			
		}
		return xOffset;
	}
	/**
	 * This method initializes yOffset	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getYOffset()
	{
		// Same settings as the X offset, in a different order. Value 0 is set inside the default 0
		// to 100 range first, and then both bounds shrink to -30 and 30 without moving it.
		if(yOffset == null)
		{
			yOffset = new JSlider();
			yOffset.setMajorTickSpacing(5);
			yOffset.setMinorTickSpacing(1);
			yOffset.setName("yOffset");
			yOffset.setPaintLabels(true);
			yOffset.setPaintTicks(true);
			yOffset.setValue(0);
			yOffset.setToolTipText("The Y Offset of the font outline");
			yOffset.setMaximum(30);
			yOffset.setMinimum(-30);
		}
		return yOffset;
	}
	/**
	 * This method initializes opacity	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getOpacity()
	{
		// Keeps JSlider's default 0 to 100 range, so the value reads directly as a percent. It
		// starts fully opaque at 100.
		if(opacity == null)
		{
			opacity = new JSlider();
			opacity.setToolTipText("0% is completely transparant, 100% is completely solid");
			opacity.setValue(100);
		}
		return opacity;
	}

	/**
	 * Test harness that shows the panel alone in a fixed 800 by 600 frame, which exits the program
	 * when closed.
	 */
	public static void main(String[] args) {
		JFrame testFrame = new JFrame("Test Frame");
		testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		testFrame.add(new OutlineFontFilter());
		testFrame.setSize(800,600);
		testFrame.setVisible(true);
	}

	/**
	 * This is the default constructor
	 */
	public OutlineFontFilter() {
		super();
		initialize();
	}

	public FilterState getFilterState()
	{
		// Float division turns the slider percent into a fraction, e.g. 40 gives 0.4f. If the size
		// field holds anything but an Integer, the cast throws ClassCastException.
		return new OutlineFontFilterState(
			((Integer)outlineSize.getValue()).intValue(),
			colorOrGradientChoicePanel.getColorOrGradient(),
			xOffset.getValue(),
			yOffset.getValue(),
			opacity.getValue() / 100.0f);
	}

	public void setFilterState(FilterState state)
	{
		// Throws ClassCastException for any other FilterState type. Opacity goes back to a percent
		// by truncation, so 0.5f gives 50 but 0.555f gives 55 rather than 56. JSlider clamps
		// offsets outside -30 to 30 to the nearest bound.
		OutlineFontFilterState outlineState = (OutlineFontFilterState)state;
		outlineSize.setValue(new Integer(outlineState.getSize()));
		xOffset.setValue(outlineState.getXOffset());
		yOffset.setValue(outlineState.getYOffset());
		colorOrGradientChoicePanel.setColorOrGradient(outlineState.getColor());
		opacity.setValue((int)(100.0f * outlineState.getOpacity()));
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {

		// Rows 0 to 4 hold size, X offset, Y offset, opacity and color. Each control in column 1
		// has weightx 1 so it takes spare width. Only the color row has weighty and fills both
		// ways, so it takes any spare height.
		GridBagConstraints opacityFieldConstraints = new GridBagConstraints();
		opacityFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		opacityFieldConstraints.gridy = 3;
		opacityFieldConstraints.weightx = 1.0;
		opacityFieldConstraints.gridx = 1;
		GridBagConstraints opacityLabelConstraints = new GridBagConstraints();
		opacityLabelConstraints.gridx = 0;
		opacityLabelConstraints.gridy = 3;
		opacityLabel = new JLabel();
		opacityLabel.setText("Opacity");
		opacityLabel.setToolTipText("The opacity of this font outline.  Probably you should use 100%, but try lower values if you like.");
		GridBagConstraints yOffsetFieldConstraints = new GridBagConstraints();
		yOffsetFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		yOffsetFieldConstraints.gridy = 2;
		yOffsetFieldConstraints.weightx = 1.0;
		yOffsetFieldConstraints.gridx = 1;
		GridBagConstraints yLabelConstraints = new GridBagConstraints();
		yLabelConstraints.gridx = 0;
		yLabelConstraints.gridy = 2;
		yLabel = new JLabel();
		yLabel.setText("Y Offset:");
		yLabel.setName("yOffset");
		yLabel.setToolTipText("The Y offset of the outline");
		GridBagConstraints xOffsetFieldConstraints = new GridBagConstraints();
		xOffsetFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		xOffsetFieldConstraints.gridy = 1;
		xOffsetFieldConstraints.weightx = 1.0;
		xOffsetFieldConstraints.gridx = 1;
		GridBagConstraints xLabelConstraints = new GridBagConstraints();
		xLabelConstraints.gridx = 0;
		xLabelConstraints.gridy = 1;
		xLabel = new JLabel();
		xLabel.setText("X Offset:");
		xLabel.setToolTipText("The X offset of the outline.");
		outlineSizeLabel = new javax.swing.JLabel();
		outlineSizeLabel.setText("Outline Size");
		outlineSizeLabel.setToolTipText("Size of outline in pixels");
		GridBagConstraints colorFieldConstraints = new GridBagConstraints();
		colorFieldConstraints.gridx = 1;
		colorFieldConstraints.fill = GridBagConstraints.BOTH;
		colorFieldConstraints.weightx = 1.0D;
		colorFieldConstraints.weighty = 1.0D;
		colorFieldConstraints.gridy = 4;
		GridBagConstraints colorLabelConstraints = new GridBagConstraints();
		colorLabelConstraints.gridx = 0;
		colorLabelConstraints.gridy = 4;
		colorLabel = new javax.swing.JLabel();
		colorLabel.setText("Outline Color:");
		colorLabel.setToolTipText("Color for the font outline");
		GridBagConstraints sizeFieldConstraints = new GridBagConstraints();
		sizeFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		sizeFieldConstraints.gridy = 0;
		sizeFieldConstraints.weightx = 1.0;
		sizeFieldConstraints.gridx = 1;
		GridBagConstraints sizeLabelConstraints = new GridBagConstraints();
		sizeLabelConstraints.gridy = 0;
		sizeLabelConstraints.gridx = 0;
		// The order of adds does not fix where a component goes; the gridx and gridy of its
		// constraints do, which is why opacity can be added last yet sit above the color row.
		this.setLayout(new GridBagLayout());
		this.add(outlineSizeLabel, sizeLabelConstraints);
		this.add(getOutlineSizeField(), sizeFieldConstraints);
		this.add(xLabel, xLabelConstraints);
		this.add(getXOffset(), xOffsetFieldConstraints);
		this.add(yLabel, yLabelConstraints);
		this.add(getYOffset(), yOffsetFieldConstraints);
		this.add(colorLabel, colorLabelConstraints);
		this.add(getColorOrGradientChoicePanel(), colorFieldConstraints);
		this.setSize(724, 312);
		this.add(opacityLabel, opacityLabelConstraints);
		this.add(getOpacity(), opacityFieldConstraints);
	}
 }
