/*
 * Builds a form for shadow settings and converts its controls to and from a ShadowFilterState. The
 * constructor runs initialize, which creates the six controls through lazy getters and lays labels
 * in column 0 and controls in column 1 of a grid, in rows 0 to 5: radius, opacity, color, X
 * offset, Y offset and outline. getFilterState and setFilterState read and write those fields
 * directly, so they rely on initialize having run. Every slider value passes through as an int
 * except opacity, which becomes a fraction of its slider's maximum.
 */
package com.PelneBex.GMAO.filter;

import com.PelneBex.common.ColorChoicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class ShadowFilter extends JPanel
	implements FilterGUI
{
	private javax.swing.JLabel sizeLabel = null;
	private javax.swing.JLabel opacityLabel = null;
	private javax.swing.JLabel colorLabel = null;
	private javax.swing.JSlider sizeSlider = null;
	private javax.swing.JSlider opacitySlider = null;
	private ColorChoicePanel colorChoicePanel = null;
	private JLabel xLabel = null;
	private JLabel yLabel = null;
	private JSlider xOffsetSlider = null;
	private JSlider yOffsetSlider = null;
	private JLabel outlineLabel = null;
	private JSlider outlineSlider = null;

	/**
	 * This method initializes sizeSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getSizeSlider()
	{
		// Built only on the first call. Dropping the maximum to 15 pulls JSlider's default value
		// of 50 down to 15, then the minimum 1 and value 3 are set. The result is a radius from 1
		// to 15 that starts at 3, with major ticks every 3 and snapping to whole steps.
		if(sizeSlider == null)
		{
			sizeSlider = new JSlider();
			sizeSlider.setName("sizeSlider");
			sizeSlider.setMaximum(15);
			sizeSlider.setMajorTickSpacing(3);
			sizeSlider.setMinorTickSpacing(1);
			sizeSlider.setPaintLabels(true);
			sizeSlider.setPaintTicks(true);
			sizeSlider.setSnapToTicks(true);
			sizeSlider.setMinimum(1);			
			sizeSlider.setValue(3);
			sizeSlider.setToolTipText("How large the shadow should be");
		}
		return sizeSlider;
	}
	/**
	 * This method initializes opacitySlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getOpacitySlider()
	{
		// Left at JSlider's defaults, a range of 0 to 100 starting at 50. getFilterState divides
		// by the maximum, so an untouched slider gives the state an opacity of 0.5.
		if(opacitySlider == null)
		{
			opacitySlider = new JSlider();
			opacitySlider.setName("opacitySlider");
			opacitySlider.setToolTipText("How opaque the shadow should be");
		}
		return opacitySlider;
	}
	/**
	 * This method initializes ColorChoicePanel	
	 * 	
	 * @return com.PelneBex.common.ColorChoicePanel	
	 */
	private ColorChoicePanel getColorChoicePanel()
	{
		// Built only on the first call, like the other getters; initialize makes that call before
		// any state is read.
		if(colorChoicePanel == null)
		{
			colorChoicePanel = new ColorChoicePanel();
		}
		return colorChoicePanel;
	}
	/**
	 * This method initializes xOffsetSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getXOffsetSlider()
	{
		if(xOffsetSlider == null)
		{
			// Lowering the minimum first, then setting 0, then cutting the maximum gives a range
			// of -30 to 30 at 0, and the default value never has to be clamped on the way.
			xOffsetSlider = new JSlider();
			xOffsetSlider.setMinimum(-30);
			xOffsetSlider.setMajorTickSpacing(5);
			xOffsetSlider.setToolTipText("X Offset of the shadow");
			xOffsetSlider.setValue(0);
			xOffsetSlider.setPaintTicks(true);
			xOffsetSlider.setPaintLabels(true);
			xOffsetSlider.setMaximum(30);
			xOffsetSlider.setSnapToTicks(true);
			xOffsetSlider.setMinorTickSpacing(1);
		}
		return xOffsetSlider;
	}
	/**
	 * This method initializes yOffsetSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getYOffsetSlider()
	{
		if(yOffsetSlider == null)
		{
			// Same -30 to 30 range as the X offset, reached in the other order: value 0 is set
			// inside the default range before the bounds shrink around it.
			yOffsetSlider = new JSlider();
			yOffsetSlider.setMajorTickSpacing(5);
			yOffsetSlider.setMinorTickSpacing(1);
			yOffsetSlider.setName("yOffsetSlider");
			yOffsetSlider.setPaintLabels(true);
			yOffsetSlider.setPaintTicks(true);
			yOffsetSlider.setValue(0);
			yOffsetSlider.setToolTipText("Y Offset of shadow");
			yOffsetSlider.setMaximum(30);
			yOffsetSlider.setSnapToTicks(true);
			yOffsetSlider.setMinimum(-30);
		}
		return yOffsetSlider;
	}
	/**
	 * This method initializes outlineSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getOutlineSlider()
	{
		if(outlineSlider == null)
		{
			// Keeps JSlider's default 0 to 100 range, and the value starts at 0, so the state gets
			// an outline of 0 unless the slider is moved.
			outlineSlider = new JSlider();
			outlineSlider.setValue(0);
			outlineSlider.setToolTipText("Increase the size of the source text by adding an outline, from none up to a 100pt outline.");
		}
		return outlineSlider;
	}

	public static void main(String[] args)
	{
		// Test harness that, unlike the outline form's, packs the frame to the panel's preferred
		// size instead of fixing the frame size.
		JFrame test = new JFrame("ShadowFilterGUI Test");
		test.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ShadowFilter filter = new ShadowFilter();
		test.add(filter);
		test.pack();
		test.setVisible(true);
	}
	
	/**
	 * This is the default constructor
	 */
	public ShadowFilter() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {

		// Each control in column 1 takes weightx 1 so it widens with the panel. Only the color
		// panel also fills both ways with weighty 1, so any spare height goes to row 2.
		GridBagConstraints outlineSliderConstraints = new GridBagConstraints();
		outlineSliderConstraints.fill = GridBagConstraints.HORIZONTAL;
		outlineSliderConstraints.gridy = 5;
		outlineSliderConstraints.weightx = 1.0D;
		outlineSliderConstraints.gridx = 1;
		GridBagConstraints outlineLabelConstraints = new GridBagConstraints();
		outlineLabelConstraints.gridx = 0;
		outlineLabelConstraints.gridy = 5;
		outlineLabel = new JLabel();
		outlineLabel.setText("Outline:");
		outlineLabel.setToolTipText("<html>An amount to outline the text by.  This can be used to make larger outer glow effects. <br>This is very experimental, and might disappear in the future</html>");
		GridBagConstraints yOffsetSliderConstraints = new GridBagConstraints();
		yOffsetSliderConstraints.fill = GridBagConstraints.HORIZONTAL;
		yOffsetSliderConstraints.gridy = 4;
		yOffsetSliderConstraints.weightx = 1.0D;
		yOffsetSliderConstraints.gridx = 1;
		GridBagConstraints xOffsetSliderConstraints = new GridBagConstraints();
		xOffsetSliderConstraints.fill = GridBagConstraints.HORIZONTAL;
		xOffsetSliderConstraints.gridy = 3;
		xOffsetSliderConstraints.weightx = 1.0D;
		xOffsetSliderConstraints.gridx = 1;
		GridBagConstraints yLabelConstraints = new GridBagConstraints();
		yLabelConstraints.gridx = 0;
		yLabelConstraints.gridy = 4;
		yLabel = new JLabel();
		yLabel.setText("Y Offset:");
		yLabel.setToolTipText("Y Offset of the shadow");
		yLabel.setName("yLabel");
		GridBagConstraints xLabelConstraints = new GridBagConstraints();
		xLabelConstraints.gridx = 0;
		xLabelConstraints.gridy = 3;
		xLabel = new JLabel();
		xLabel.setText("X Offset:");
		xLabel.setToolTipText("X Offset of the shadow.");
		xLabel.setName("xLabel");
		GridBagConstraints colorPanelConstraints = new GridBagConstraints();
		colorPanelConstraints.gridx = 1;
		colorPanelConstraints.fill = GridBagConstraints.BOTH;
		colorPanelConstraints.weightx = 1.0D;
		colorPanelConstraints.weighty = 1.0D;
		colorPanelConstraints.gridy = 2;
		GridBagConstraints opacitySliderConstraints = new GridBagConstraints();
		opacitySliderConstraints.fill = GridBagConstraints.HORIZONTAL;
		opacitySliderConstraints.gridy = 1;
		opacitySliderConstraints.weightx = 1.0D;
		opacitySliderConstraints.gridx = 1;
		GridBagConstraints sizeSliderConstraints = new GridBagConstraints();
		sizeSliderConstraints.fill = GridBagConstraints.HORIZONTAL;
		sizeSliderConstraints.gridy = 0;
		sizeSliderConstraints.weightx = 1.0D;
		sizeSliderConstraints.gridx = 1;
		GridBagConstraints colorLabelConstraints = new GridBagConstraints();
		colorLabelConstraints.gridx = 0;
		colorLabelConstraints.gridy = 2;
		colorLabel = new javax.swing.JLabel();
		colorLabel.setText("Color:");
		colorLabel.setToolTipText("The color of the shadow");
		colorLabel.setName("colorLabel");
		GridBagConstraints opacityLabelConstraints = new GridBagConstraints();
		opacityLabelConstraints.gridx = 0;
		opacityLabelConstraints.gridy = 1;
		opacityLabel = new javax.swing.JLabel();
		opacityLabel.setText("Opacity:");
		opacityLabel.setToolTipText("How opaque or transparent should the shadow be?");
		opacityLabel.setName("opacityLabel");
		GridBagConstraints sizeLabelConstraints = new GridBagConstraints();
		sizeLabelConstraints.gridx = 0;
		sizeLabelConstraints.gridy = 0;
		sizeLabel = new javax.swing.JLabel();
		sizeLabel.setText("Radius:");
		sizeLabel.setToolTipText("The blur radius for the shadow.  Smaller values make tighter, darker shadows, larger ones are less dark but bigger.");
		sizeLabel.setName("sizeLabel");
		// The order of adds does not set position; each component's gridy does, so the color
		// panel, added fourth, still sits in row 2 between opacity and the X offset.
		this.setLayout(new GridBagLayout());
		this.setSize(730, 309);
		this.add(sizeLabel, sizeLabelConstraints);
		this.add(opacityLabel, opacityLabelConstraints);
		this.add(colorLabel, colorLabelConstraints);
		this.add(getColorChoicePanel(), colorPanelConstraints);
		this.add(getSizeSlider(), sizeSliderConstraints);
		this.add(getOpacitySlider(), opacitySliderConstraints);
		this.add(xLabel, xLabelConstraints);
		this.add(yLabel, yLabelConstraints);
		this.add(getXOffsetSlider(), xOffsetSliderConstraints);
		this.add(getYOffsetSlider(), yOffsetSliderConstraints);
		this.add(outlineLabel, outlineLabelConstraints);
		this.add(getOutlineSlider(), outlineSliderConstraints);
	}

	public FilterState getFilterState()
	{
		// Opacity uses float division by the slider's maximum: 75 over 100 gives 0.75f, where
		// integer division would give 0. Radius, offsets and outline go through as ints without
		// conversion.
		return new ShadowFilterState(
			sizeSlider.getValue(),
			(float)opacitySlider.getValue() / opacitySlider.getMaximum(),
			xOffsetSlider.getValue(),
			yOffsetSlider.getValue(),
			colorChoicePanel.getColor(),
			outlineSlider.getValue());		
	}

	public void setFilterState(FilterState state)
	{
		// Throws ClassCastException for any other FilterState type. Opacity is multiplied by a
		// fixed 100 here while getFilterState divides by the maximum, so the two stay inverse only
		// while the maximum is 100; e.g. 0.75f comes back as 75. The int cast truncates, and
		// JSlider clamps values outside a slider's range, such as a radius above 15.
		ShadowFilterState shadowState = (ShadowFilterState)state;
		sizeSlider.setValue(shadowState.getSize());
		opacitySlider.setValue((int)(shadowState.getOpacity() * 100.0f));
		xOffsetSlider.setValue(shadowState.getXOffset());
		yOffsetSlider.setValue(shadowState.getYOffset());
		colorChoicePanel.setColor(shadowState.getColor());
		outlineSlider.setValue(shadowState.getOutline());
	}	
 }
