package com.PelneBex.common;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.StringTokenizer;

/**
 * Either a plain Color or a GradientPaint, with a text form for the settings and the XML files.
 * <p>
 * A plain color's text is its packed integer, e.g. "-1" for white, and is read back the way the
 * rest of the program reads colors, with new Color(int), which ignores the alpha bits. The integer
 * read is kept, so "16000" gives "16000" back rather than the opaque value of that color.
 * <p>
 * A gradient's text is "gradient,x1,y1,color1,x2,y2,color2,cyclic", the colors as packed ARGB
 * integers with their alpha kept, e.g. "gradient,50.0,50.0,-16777216,100.0,100.0,-1,false". It
 * holds no ';' or ':', so it can sit inside a filter state's persisted string.
 * <p>
 * The no-arg constructor and get/setAttributeText make this a bean, so java.beans.XMLEncoder
 * writes it as its attribute text.
 */
public class ColorOrGradient {

	private static final String GRADIENT_PREFIX = "gradient";

	private Color color = Color.BLACK;
	private int rgb = Color.BLACK.getRGB();
	private GradientPaint gradient = null;

	/**
	 * Black; for XMLDecoder, which then calls setAttributeText.
	 */
	public ColorOrGradient() {
	}

	public ColorOrGradient(Color c) {
		this.color = c;
		this.rgb = c.getRGB();
	}

	public ColorOrGradient(GradientPaint gp) {
		this.gradient = gp;
		this.color = gp.getColor1();
		this.rgb = color.getRGB();
	}

	/**
	 * Reads text written by getAttributeText. Text that is neither a gradient nor an integer
	 * throws NumberFormatException.
	 */
	public ColorOrGradient(String attributeText) {
		setAttributeText(attributeText);
	}

	public String getAttributeText() {
		if (gradient == null)
			return String.valueOf(rgb);
		StringBuilder sb = new StringBuilder(GRADIENT_PREFIX);
		sb.append(',').append((float)gradient.getPoint1().getX());
		sb.append(',').append((float)gradient.getPoint1().getY());
		sb.append(',').append(gradient.getColor1().getRGB());
		sb.append(',').append((float)gradient.getPoint2().getX());
		sb.append(',').append((float)gradient.getPoint2().getY());
		sb.append(',').append(gradient.getColor2().getRGB());
		sb.append(',').append(gradient.isCyclic());
		return sb.toString();
	}

	public void setAttributeText(String text) {
		text = text.trim();
		if (text.startsWith(GRADIENT_PREFIX)) {
			StringTokenizer tok = new StringTokenizer(text, ",", false);
			tok.nextToken(); // the prefix
			float x1 = Float.parseFloat(tok.nextToken());
			float y1 = Float.parseFloat(tok.nextToken());
			Color c1 = new Color(Integer.parseInt(tok.nextToken()), true);
			float x2 = Float.parseFloat(tok.nextToken());
			float y2 = Float.parseFloat(tok.nextToken());
			Color c2 = new Color(Integer.parseInt(tok.nextToken()), true);
			boolean cyclic = "true".equals(tok.nextToken());
			gradient = new GradientPaint(x1, y1, c1, x2, y2, c2, cyclic);
			color = c1;
			rgb = c1.getRGB();
		} else {
			gradient = null;
			rgb = Integer.parseInt(text);
			color = new Color(rgb);
		}
	}

	/**
	 * The Paint to fill with: the GradientPaint for a gradient, otherwise the Color.
	 */
	public Paint getPaint() {
		if (gradient != null)
			return gradient;
		return color;
	}

	/**
	 * The plain color, or the gradient's first color.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * The gradient, or null for a plain color.
	 */
	public GradientPaint getGradientPaint() {
		return gradient;
	}
}
