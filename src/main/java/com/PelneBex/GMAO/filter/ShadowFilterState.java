package com.PelneBex.GMAO.filter;

import java.awt.Color;
import java.util.StringTokenizer;

public class ShadowFilterState extends FilterState {

	private int size = 10;
	private float opacity = 0.75f;
	private int xOffset = 10;
	private int yOffset = 10;
	private Color color = Color.BLACK;
	private int layerTarget = 0;
	private int outline = 0;
	
	public ShadowFilterState(int size, float opacity, int xOff, int yOff, Color color, int outline)
	{
		this.size = size;
		this.opacity = opacity;
		this.xOffset = xOff;
		this.yOffset = yOff;
		this.color = color;
		this.outline = outline;
	}
	
	/**
	 * layerTarget is not a constructor argument, so it stays 0 until setLayerTarget is called.
	 */
	public ShadowFilterState()
	{
		this(10,0.75f,10,10,Color.BLACK,0);
	}

	/**
	 * @return the color
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * @return the opacity
	 */
	public float getOpacity() {
		return opacity;
	}

	/**
	 * @param opacity the opacity to set
	 */
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * @return the xOffset
	 */
	public int getXOffset() {
		return xOffset;
	}

	/**
	 * @param offset the xOffset to set
	 */
	public void setXOffset(int offset) {
		xOffset = offset;
	}

	/**
	 * @return the yOffset
	 */
	public int getYOffset() {
		return yOffset;
	}

	/**
	 * @param offset the yOffset to set
	 */
	public void setYOffset(int offset) {
		yOffset = offset;
	}

	/**
	 * @return the layerTarget
	 */
	public int getLayerTarget() {
		return layerTarget;
	}

	/**
	 * @param layerTarget the layerTarget to set
	 */
	public void setLayerTarget(int layerTarget) {
		this.layerTarget = layerTarget;
	}
	
	/**
	 * The color is not included in this text.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Drop shadow, ");
		sb.append(this.size);
		sb.append("pt, x: ");
		sb.append(xOffset);
		sb.append(" y: ");
		sb.append(yOffset);
		sb.append(" opacity: ");
		sb.append(this.opacity);
		sb.append(" target layer: ");
		sb.append(this.layerTarget);
		sb.append(" outline: ");
		sb.append(this.outline);
		return sb.toString();
	}

	/**
	 * @return the outline
	 */
	public int getOutline() {
		return outline;
	}

	/**
	 * @param outline the outline to set
	 */
	public void setOutline(int outline) {
		this.outline = outline;
	}
	

	/**
	 * Returns the extra margin, in the order left, right, up, down, that the shadow needs beyond
	 * the source image. Each side is size + outline + size/2, minus the offset on the side the
	 * shadow moves away from and plus it on the side it moves toward. With the defaults (size 10,
	 * offset 10, outline 0): left = 10-10+0+5 = 5, right = 10+10+0+5 = 25.
	 */
	public int[] getExtraSizes()
	{
		int[] array = new int[4];
		//array[0] = x-left
		//array[1] = x-right
		//array[2] = y-up
		//array[3] = y-down
		
		int yu,yd,xl,xr;
		yu = size - getYOffset()+getOutline()+getSize()/2;
		yd = size + getYOffset() + getOutline()+getSize()/2;
		xl = size - getXOffset() + getOutline()+getSize()/2;
		xr = size + getXOffset()+getOutline()+getSize()/2;
		
		//if result negative, it is size reduction and should not be added
		array[0] = xl>0?xl:0;
		array[1] = xr>0?xr:0;
		array[2] = yu>0?yu:0;
		array[3] = yd>0?yd:0;
		
		return array;
	}

	/**
	 * Writes semicolon-separated key:value pairs that reconstituteFromString reads back. The color
	 * is stored as the packed integer from getRGB. Keys must not contain ':' or ';'.
	 */
	public String persistToString() {
		return new StringBuilder().append("class:ShadowFilterState;color:")
		.append(this.color.getRGB()).append(";layerTarget:").append(this.layerTarget)
		.append(";opacity:").append(this.opacity).append(";outline:").append(this.outline)
		.append(";size:").append(this.size).append(";xOffset:").append(this.xOffset)
		.append(";yOffset:").append(this.yOffset)
		.toString();
	}

	/**
	 * Reads pairs in any order. Unknown keys such as "class" are ignored, and keys that are absent
	 * keep their current values. A token with no ':' makes substring throw, and a value that does
	 * not parse throws NumberFormatException, which leaves the fields set before it already
	 * changed.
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
				setColor(new Color(Integer.parseInt(value), true));
			} else if ("layerTarget".equals(key)) {
				setLayerTarget(Integer.parseInt(value));
			} else if ("opacity".equals(key)) {
				setOpacity(Float.parseFloat(value));
			} else if ("outline".equals(key)) {
				setOutline(Integer.parseInt(value));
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
