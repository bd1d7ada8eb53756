package com.PelneBex.GMAO.filter;

import com.PelneBex.common.ColorOrGradient;

import java.awt.Color;
import java.util.StringTokenizer;

/**
 * An outline drawn around the text, in a color or a gradient, optionally offset and translucent.
 */
public class OutlineFontFilterState extends FilterState {

	private int size = 6;
	private ColorOrGradient color = new ColorOrGradient(Color.WHITE);
	private int xOffset = 0;
	private int yOffset = 0;
	private float opacity = 1.0f;

	public OutlineFontFilterState(int size, ColorOrGradient color, int xOffset, int yOffset, float opacity)
	{
		this.size = size;
		this.color = color;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.opacity = opacity;
	}

	/**
	 * A solid 6pt white outline with no offset, as XMLDecoder first builds it.
	 */
	public OutlineFontFilterState()
	{
		this(6, new ColorOrGradient(Color.WHITE), 0, 0, 1.0f);
	}

	/**
	 * @return the outline size in points
	 */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public ColorOrGradient getColor() {
		return color;
	}

	public void setColor(ColorOrGradient color) {
		this.color = color;
	}

	public int getXOffset() {
		return xOffset;
	}

	public void setXOffset(int offset) {
		xOffset = offset;
	}

	public int getYOffset() {
		return yOffset;
	}

	public void setYOffset(int offset) {
		yOffset = offset;
	}

	/**
	 * @return 0 for transparent up to 1 for solid
	 */
	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	/**
	 * The color is not included in this text.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Outline, ");
		sb.append(this.size);
		sb.append("pt, x: ");
		sb.append(xOffset);
		sb.append(" y: ");
		sb.append(yOffset);
		sb.append(" opacity: ");
		sb.append(this.opacity);
		return sb.toString();
	}

	/**
	 * The outline grows the text by size on every side, moved by the offsets: left is
	 * size - xOffset, right size + xOffset, up size - yOffset, down size + yOffset. A side that
	 * comes out negative needs nothing and gives 0.
	 */
	public int[] getExtraSizes()
	{
		int[] array = new int[4];
		//array[0] = x-left
		//array[1] = x-right
		//array[2] = y-up
		//array[3] = y-down
		int xl = size - xOffset;
		int xr = size + xOffset;
		int yu = size - yOffset;
		int yd = size + yOffset;

		array[0] = xl>0?xl:0;
		array[1] = xr>0?xr:0;
		array[2] = yu>0?yu:0;
		array[3] = yd>0?yd:0;

		return array;
	}

	/**
	 * Writes semicolon-separated key:value pairs that reconstituteFromString reads back. The color
	 * is stored as its ColorOrGradient attribute text, which holds no ':' or ';'.
	 */
	public String persistToString() {
		return new StringBuilder().append("class:OutlineFontFilterState;color:")
		.append(this.color.getAttributeText()).append(";opacity:").append(this.opacity)
		.append(";size:").append(this.size).append(";xOffset:").append(this.xOffset)
		.append(";yOffset:").append(this.yOffset)
		.toString();
	}

	/**
	 * Reads pairs in any order. Unknown keys such as "class" are ignored, and keys that are absent
	 * keep their current values. A value that does not parse throws NumberFormatException.
	 */
	public void reconstituteFromString(String info) {
		StringTokenizer tok = new StringTokenizer(info, ";", false);
		while(tok.hasMoreTokens())
		{
			String keyValue = tok.nextToken();
			String key = keyValue.substring(0,keyValue.indexOf(':'));
			String value = keyValue.substring(keyValue.indexOf(':')+1);
			if("color".equals(key))
			{
				setColor(new ColorOrGradient(value));
			} else if ("opacity".equals(key)) {
				setOpacity(Float.parseFloat(value));
			} else if ("size".equals(key)) {
				setSize(Integer.parseInt(value));
			} else if ("xOffset".equals(key)) {
				setXOffset(Integer.parseInt(value));
			} else if ("yOffset".equals(key)) {
				setYOffset(Integer.parseInt(value));
			}
		}
	}
}
