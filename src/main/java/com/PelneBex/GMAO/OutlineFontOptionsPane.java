/*
 * Builds a left-aligned row of three controls (an outline check box, a size spinner from 0 to 100
 * points in steps of 0.5, and a color-or-gradient chooser) seeded from the constructor's
 * arguments. Each getter and setter reads or writes its control directly, since the panel holds no
 * other state.
 */
package com.PelneBex.GMAO;

import com.PelneBex.common.ColorOrGradient;
import com.PelneBex.common.ColorOrGradientChoicePanel;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The old-style font outline settings: outline on or off, its size in points and its color.
 */
public class OutlineFontOptionsPane extends JPanel {

	JCheckBox outlineFonts;
	JSpinner outlineSize;
	ColorOrGradientChoicePanel outlineColor;

	public OutlineFontOptionsPane(boolean outline, float size, Color color){
		this.setLayout(new FlowLayout(FlowLayout.LEADING));

		// The tooltips are wrapped in HTML so Swing renders them as HTML text.
		outlineFonts = new JCheckBox("Outline fonts",outline);
		outlineFonts.setToolTipText("<HTML>Draw an outline around the text.</HTML>");
		this.add(outlineFonts);

		JLabel l = new JLabel("Size:");
		l.setToolTipText("<HTML>The width of the outline in points.</HTML>");
		this.add(l);
		// Float values throughout, so getValue always returns a Float.
		outlineSize = new JSpinner(new SpinnerNumberModel(Float.valueOf(size),Float.valueOf(0.0f),Float.valueOf(100.0f),Float.valueOf(0.5f)));
		this.add(outlineSize);

		l = new JLabel("Color:");
		l.setToolTipText("<HTML>The color of the outline.</HTML>");
		this.add(l);
		outlineColor = new ColorOrGradientChoicePanel(color);
		this.add(outlineColor);
	}

	public boolean getOutlineFonts(){
		return outlineFonts.isSelected();
	}

	public void setOutlineFonts(boolean outline){
		outlineFonts.setSelected(outline);
	}

	public ColorOrGradient getFontOutlineColor(){
		return outlineColor.getColorOrGradient();
	}

	public void setFontOutlineColor(ColorOrGradient color){
		outlineColor.setColorOrGradient(color);
	}

	public float getFontOutlineSize(){
		// Casting to Number rather than Float reads whichever numeric type the spinner's model
		// returns.
		return ((Number)outlineSize.getValue()).floatValue();
	}

	public void setFontOutlineSize(float size){
		// Boxed as Float, so the model keeps one number type alongside its Float bounds and step.
		outlineSize.setValue(Float.valueOf(size));
	}
}
