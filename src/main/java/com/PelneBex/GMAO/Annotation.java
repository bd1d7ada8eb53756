package com.PelneBex.GMAO;

import com.PelneBex.common.ColorOrGradient;
import com.PelneBex.GMAO.filter.FilterState;
import com.PelneBex.GMAO.filter.OutlineFontFilterState;
import com.PelneBex.GMAO.filter.ShadowFilterState;
import com.jhlabs.image.GaussianFilter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * A bubble on a page: its shape, how its text is laid out and coloured, the
 * filters applied to its text, and the notes (translations) written for it.
 * <p>
 * The original shape is in image coordinates at 100%; the drawing pad scales
 * the bubble to its zoom with scale(percent) and draws it with draw(g).  The
 * text drawn is the one of getDisplayNote(), wrapped line by line inside the
 * shape.
 * <p>
 * Colours, font and opacity not set on the bubble (by the user, a style or the
 * XML file) come from the settings when drawing: Annotator.Annotation.bgcolor
 * ("none" for no fill), Annotator.Annotation.fgcolor,
 * Annotator.Annotation.textColor, font.name, font.size, font.bold, font.italic
 * and resizeFonts.
 */
public class Annotation {
	public static final int VERTICAL_TOP = 66;
	public static final int VERTICAL_CENTER = 67;
	public static final int VERTICAL_BOTTOM = 68;
	public static final int HORIZONTAL_CENTER = 908234;
	public static final int HORIZONTAL_LEFT = 908235;
	public static final int HORIZONTAL_RIGHT = 908236;

	/**
	 * Stands for "no background" where a ColorOrGradient has to be given out
	 * (the XML writer saves the background of any bubble with user colours):
	 * a gradient between two fully transparent colours, which reads back as a
	 * fill that paints nothing.
	 */
	static final String NO_BACKGROUND = "gradient,0.0,0.0,0,1.0,0.0,0,false";

	Properties props;
	AnnotatorPanel annPanel;

	Shape originalShape;
	Shape shape;
	int scalePercent = 100;

	long bubbleID = -1;
	double radianRotation = 0;
	int verticalJustification = VERTICAL_CENTER;
	int forcedTextVerticalStartLocation = -1;
	int horizontalJustification = HORIZONTAL_CENTER;
	int extraLineHeight = 0;
	boolean userLineHeightSet = false;

	Font userFont = null;
	Boolean dynamicFont = null; // null: the resizeFonts setting decides
	boolean userFontOutline = false;
	float userFontOutlineSize = 2.0f;
	ColorOrGradient userFontOutlineColor = null;

	DefaultListModel filterList = new DefaultListModel();

	boolean userSetColors = false;
	boolean userSetBackground = false;
	ColorOrGradient backgroundColor = null; // null with userSetBackground: no fill
	ColorOrGradient outlineColor = null;
	ColorOrGradient textColor = null;
	float alpha = 1.0f;

	Vector notes = new Vector();

	// The cached text rendering, in the frame where the text runs horizontally
	// (the shape turned back by -radianRotation about its centre), at the current scale
	boolean cacheValid = false;
	String cachedText = null;
	Shape cachedTextShape = null;
	Rectangle2D cachedLayoutBounds = null;
	BufferedImage[] cachedFilterImages = null;
	Rectangle[] cachedFilterImageBounds = null;

	/**
	 * @param shape the bubble in image coordinates at 100%; null for an empty placeholder
	 * @param panel the drawing pad holding the bubble; may be null
	 */
	public Annotation(Shape shape, Properties props, AnnotatorPanel panel) {
		this.props = props;
		this.annPanel = panel;
		this.originalShape = shape;
		this.shape = shape;
	}

	/* ---------------------------------------------------------------- shape */

	public Shape getOriginalShape() {
		return originalShape;
	}

	/**
	 * Replaces the shape (image coordinates at 100%) and rescales it to the current zoom.
	 */
	public void setOriginalShape(Shape s) {
		originalShape = s;
		scale(scalePercent);
	}

	/**
	 * @return the shape scaled to the current zoom
	 */
	public Shape getShape() {
		return shape;
	}

	/**
	 * Scales the shape about the origin to percent of the original.
	 */
	public void scale(int percent) {
		scalePercent = percent;
		if (originalShape == null || percent == 100)
			shape = originalShape;
		else
			shape = AffineTransform.getScaleInstance(percent / 100.0, percent / 100.0).createTransformedShape(originalShape);
		invalidateCache();
	}

	/* -------------------------------------------------------------- layout */

	public long getBubbleID() {
		return bubbleID;
	}

	public void setBubbleID(long id) {
		bubbleID = id;
	}

	public double getRadianRotation() {
		return radianRotation;
	}

	/**
	 * Turns the text by theta radians about the centre of the shape.
	 */
	public void setRadianRotation(double theta) {
		radianRotation = theta;
		invalidateCache();
	}

	/**
	 * @return 66 top, 67 centre, 68 bottom; a forced start location counts as top
	 */
	public int getVerticalJustification() {
		return verticalJustification;
	}

	/**
	 * Also drops any forced start location.
	 */
	public void setVerticalJustification(int just) {
		verticalJustification = just;
		forcedTextVerticalStartLocation = -1;
		invalidateCache();
	}

	/**
	 * @return pixels (at 100%) from the top of the shape to the top of the text, -1 when not forced
	 */
	public int getForcedTextVerticalStartLocation() {
		return forcedTextVerticalStartLocation;
	}

	/**
	 * A value above 0 starts the text that many pixels (at 100%) below the top of the shape.
	 */
	public void setForcedTextVerticalStartLocation(int location) {
		forcedTextVerticalStartLocation = location;
		if (location > 0)
			verticalJustification = VERTICAL_TOP;
		invalidateCache();
	}

	/**
	 * @return 908234 centre, 908235 left, 908236 right
	 */
	public int getHorizontalJustification() {
		return horizontalJustification;
	}

	public void setHorizontalJustification(int just) {
		horizontalJustification = just;
		invalidateCache();
	}

	/**
	 * @return pixels (at 100%) added between lines
	 */
	public int getExtraLineHeight() {
		return extraLineHeight;
	}

	public void setExtraLineHeight(int h) {
		extraLineHeight = h;
		userLineHeightSet = true;
		invalidateCache();
	}

	public boolean getUserLineHeightSet() {
		return userLineHeightSet;
	}

	/* ---------------------------------------------------------------- font */

	public void setUserFont(Font f) {
		userFont = f;
		invalidateCache();
	}

	/**
	 * @return the name of the bubble's own font, null when it uses the settings' font
	 */
	public String getUserFontFamily() {
		return (userFont == null) ? null : userFont.getName();
	}

	public int getUserFontSize() {
		return (userFont == null) ? 0 : userFont.getSize();
	}

	public boolean getUserFontBold() {
		return userFont != null && userFont.isBold();
	}

	public boolean getUserFontItalic() {
		return userFont != null && userFont.isItalic();
	}

	public boolean getUserFontOutline() {
		return userFontOutline;
	}

	public float getUserFontOutlineSize() {
		return userFontOutlineSize;
	}

	/**
	 * @return the colour of the font outline; may be null
	 */
	public ColorOrGradient getUserFontOutlineColor() {
		return userFontOutlineColor;
	}

	/**
	 * @return the DefaultListModel of FilterState applied, in order, to the text
	 */
	public DefaultListModel getFilterList() {
		return filterList;
	}

	public void setFilterList(DefaultListModel list) {
		filterList = list;
		invalidateCache();
	}

	/* -------------------------------------------------------------- colours */

	/**
	 * @return the background; a fill that paints nothing when the bubble has none
	 */
	public ColorOrGradient getBackgroundColor() {
		ColorOrGradient bg = getDrawnBackground();
		return (bg == null) ? new ColorOrGradient(NO_BACKGROUND) : bg;
	}

	/**
	 * @param c the background, null for none
	 */
	public void setBackgroundColor(ColorOrGradient c) {
		backgroundColor = c;
		userSetBackground = true;
		userSetColors = true;
		invalidateCache();
	}

	public ColorOrGradient getOutlineColor() {
		if (outlineColor != null)
			return outlineColor;
		return new ColorOrGradient(props.getProperty("Annotator.Annotation.fgcolor", "0"));
	}

	public void setOutlineColor(ColorOrGradient c) {
		outlineColor = c;
		userSetColors = true;
		invalidateCache();
	}

	public ColorOrGradient getTextColor() {
		if (textColor != null)
			return textColor;
		if (props.getProperty("Annotator.Annotation.textColor") != null)
			return new ColorOrGradient(props.getProperty("Annotator.Annotation.textColor"));
		return new ColorOrGradient(props.getProperty("Annotator.Annotation.fgcolor", "0"));
	}

	public void setTextColor(ColorOrGradient c) {
		textColor = c;
		userSetColors = true;
		invalidateCache();
	}

	/**
	 * @param opacity of the background, 0 transparent to 1 opaque
	 */
	public void setAlphaComposite(float opacity) {
		alpha = opacity;
		userSetColors = true;
		invalidateCache();
	}

	/**
	 * @return the composite the background is filled with
	 */
	public AlphaComposite getAlphaComposite() {
		return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
	}

	/**
	 * @return true once a colour or the opacity was set by the user, a style or the XML file
	 */
	public boolean getUserSetColors() {
		return userSetColors;
	}

	/*
	 * The background to fill with, null for none.
	 */
	ColorOrGradient getDrawnBackground() {
		if (userSetBackground)
			return backgroundColor;
		String bg = props.getProperty("Annotator.Annotation.bgcolor", "-1").trim();
		if ("none".equalsIgnoreCase(bg))
			return null;
		return new ColorOrGradient(bg);
	}

	/* --------------------------------------------------------------- style */

	/**
	 * Applies the style style.&lt;styleIndex&gt;.* written by StyleManager.  Keys the style
	 * does not hold leave the bubble's value as it is.
	 */
	public void applyStyle(Properties p, int styleIndex) {
		String style = "style." + styleIndex + ".";
		if (p.getProperty(style + "backgroundColor") != null)
			setBackgroundColor(new ColorOrGradient(p.getProperty(style + "backgroundColor")));
		if (p.getProperty(style + "fgColor") != null)
			setOutlineColor(new ColorOrGradient(p.getProperty(style + "fgColor")));
		if (p.getProperty(style + "textColor") != null)
			setTextColor(new ColorOrGradient(p.getProperty(style + "textColor")));
		if (p.getProperty(style + "opacity") != null)
			setAlphaComposite(Float.parseFloat(p.getProperty(style + "opacity")));

		String name = p.getProperty(style + "font.name");
		String size = p.getProperty(style + "font.size");
		String bold = p.getProperty(style + "font.bold");
		String italic = p.getProperty(style + "font.italic");
		if (name != null || size != null || bold != null || italic != null) {
			Font current = (userFont != null) ? userFont : getSettingsFont();
			if (name == null)
				name = current.getName();
			boolean isBold = (bold == null) ? current.isBold() : "true".equals(bold);
			boolean isItalic = (italic == null) ? current.isItalic() : "true".equals(italic);
			int points = (size == null) ? current.getSize() : Integer.parseInt(size.trim());
			setUserFont(new Font(name, FontSelector.getFontStyleConstant(isBold, isItalic), points));
		}
		if (p.getProperty(style + "font.dynamic") != null)
			dynamicFont = Boolean.valueOf("true".equals(p.getProperty(style + "font.dynamic")));

		if (p.getProperty(style + "font.outline") != null)
			userFontOutline = "true".equals(p.getProperty(style + "font.outline"));
		if (p.getProperty(style + "font.outlineSize") != null)
			userFontOutlineSize = Float.parseFloat(p.getProperty(style + "font.outlineSize"));
		if (p.getProperty(style + "font.outlineColor") != null)
			userFontOutlineColor = new ColorOrGradient(p.getProperty(style + "font.outlineColor"));

		java.util.List<String> filters = StyleManager.getFilterListInfo(p, "style." + styleIndex);
		if (!filters.isEmpty()) {
			DefaultListModel dlm = new DefaultListModel();
			for (String persisted : filters) {
				FilterState fs = FilterState.fromString(persisted);
				if (fs != null)
					dlm.addElement(fs);
			}
			setFilterList(dlm);
		}
		invalidateCache();
	}

	/* --------------------------------------------------------------- notes */

	public void addNote(Note n) {
		notes.add(n);
		invalidateCache();
	}

	public int getNumNotes() {
		return notes.size();
	}

	/**
	 * null when there is no note at index: the note panel asks for the note it is
	 * about to add before it is stored.
	 */
	public Note getNote(int index) {
		if (index < 0 || index >= notes.size())
			return null;
		return (Note) notes.elementAt(index);
	}

	/**
	 * Replaces the note at index; index == getNumNotes() appends it.
	 */
	public void setNote(int index, Note n) {
		if (index == notes.size())
			notes.add(n);
		else
			notes.set(index, n);
		invalidateCache();
	}

	public void removeNote(int index) {
		notes.remove(index);
		invalidateCache();
	}

	/**
	 * @return the Vector of Note
	 */
	public Vector getNotes() {
		return notes;
	}

	/**
	 * @return the note drawn in the bubble: the first by the display.Annotator in the
	 *         display.AnnotationLanguage, else the first note; null when there are none
	 */
	public Note getDisplayNote() {
		if (notes.size() == 0)
			return null;
		String annotator = props.getProperty("display.Annotator");
		String language = props.getProperty("display.AnnotationLanguage");
		for (int i = 0; i < notes.size(); i++) {
			Note n = (Note) notes.elementAt(i);
			if (n.getAnnotator() != null && annotator != null && annotator.equals(n.getAnnotator().getID())
					&& language != null && language.equals(n.getCustomFieldValue("Language")))
				return n;
		}
		return (Note) notes.elementAt(0);
	}

	/* ------------------------------------------------------------- drawing */

	/**
	 * Drops the cached text rendering; the next draw lays the text out again.
	 */
	public void invalidateCache() {
		cacheValid = false;
		cachedText = null;
		cachedTextShape = null;
		cachedLayoutBounds = null;
		cachedFilterImages = null;
		cachedFilterImageBounds = null;
	}

	/**
	 * Draws the bubble at the current scale: the background, the outline, then the
	 * text with its filters.  g is left as it was given.
	 */
	public void draw(Graphics2D g) {
		if (shape == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			Composite normal = g2.getComposite();
			Rectangle2D bounds = shape.getBounds2D();
			double s = scalePercent / 100.0;

			ColorOrGradient bg = getDrawnBackground();
			if (bg != null) {
				g2.setComposite(getAlphaComposite());
				g2.setPaint(paintFor(bg, bounds, s));
				g2.fill(shape);
				g2.setComposite(normal);
			}

			if ("true".equals(props.getProperty("drawAnnotationOutlines", "true"))) {
				g2.setPaint(paintFor(getOutlineColor(), bounds, s));
				g2.setStroke(new BasicStroke(1.0f));
				g2.draw(shape);
			}

			buildTextCache();
			if (cachedTextShape == null)
				return;

			if (radianRotation != 0)
				g2.rotate(radianRotation, bounds.getCenterX(), bounds.getCenterY());

			// The filters, in order, under the text
			for (int i = 0; filterList != null && i < filterList.size(); i++) {
				Object state = filterList.elementAt(i);
				if (state instanceof ShadowFilterState) {
					ShadowFilterState shadow = (ShadowFilterState) state;
					if (cachedFilterImages[i] != null) {
						g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clampOpacity(shadow.getOpacity())));
						g2.drawImage(cachedFilterImages[i], cachedFilterImageBounds[i].x, cachedFilterImageBounds[i].y, null);
						g2.setComposite(normal);
					}
				} else if (state instanceof OutlineFontFilterState) {
					OutlineFontFilterState outline = (OutlineFontFilterState) state;
					Graphics2D og = (Graphics2D) g2.create();
					og.translate(outline.getXOffset() * s, outline.getYOffset() * s);
					og.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clampOpacity(outline.getOpacity())));
					og.setPaint(paintFor(outline.getColor(), cachedLayoutBounds, s));
					og.setStroke(new BasicStroke((float) (outline.getSize() * 2 * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					og.draw(cachedTextShape);
					og.dispose();
				}
			}

			if (userFontOutline && userFontOutlineColor != null) {
				g2.setPaint(paintFor(userFontOutlineColor, cachedLayoutBounds, s));
				g2.setStroke(new BasicStroke((float) (userFontOutlineSize * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2.draw(cachedTextShape);
			}

			g2.setPaint(paintFor(getTextColor(), cachedLayoutBounds, s));
			g2.fill(cachedTextShape);
		} finally {
			g2.dispose();
		}
	}

	static float clampOpacity(float f) {
		return Math.max(0f, Math.min(1f, f));
	}

	/*
	 * A gradient is designed in its own small panel, so it is placed relative to
	 * the top left corner of what it paints, and follows the zoom.
	 */
	static Paint paintFor(ColorOrGradient cog, Rectangle2D bounds, double s) {
		GradientPaint gp = cog.getGradientPaint();
		if (gp == null)
			return cog.getPaint();
		return new GradientPaint(
				(float) (bounds.getX() + gp.getPoint1().getX() * s), (float) (bounds.getY() + gp.getPoint1().getY() * s),
				gp.getColor1(),
				(float) (bounds.getX() + gp.getPoint2().getX() * s), (float) (bounds.getY() + gp.getPoint2().getY() * s),
				gp.getColor2(), gp.isCyclic());
	}

	/*
	 * The font from the settings, at 100%.
	 */
	Font getSettingsFont() {
		String name = props.getProperty("font.name", "Default");
		if ("Default".equals(name))
			name = "SansSerif";
		int size = 12;
		try {
			size = Integer.parseInt(props.getProperty("font.size", "12").trim());
		} catch (NumberFormatException nfe) {
		}
		return new Font(name, FontSelector.getFontStyleConstant("true".equals(props.getProperty("font.bold", "false")),
				"true".equals(props.getProperty("font.italic", "false"))), size);
	}

	boolean getResizeFonts() {
		if (dynamicFont != null)
			return dynamicFont.booleanValue();
		return "true".equals(props.getProperty("resizeFonts", "true"));
	}

	/*
	 * Lays out the display note's text and renders the shadows, unless the cache
	 * already holds them for that text.
	 */
	void buildTextCache() {
		Note displayed = getDisplayNote();
		String text = (displayed == null) ? null : displayed.getNote();
		if (cacheValid && (text == null ? cachedText == null : text.equals(cachedText)))
			return;
		invalidateCache();
		cacheValid = true;
		cachedText = text;
		if (text == null || text.trim().length() == 0 || shape == null)
			return;

		double s = scalePercent / 100.0;
		Rectangle2D bounds = shape.getBounds2D();
		Shape layoutShape = shape;
		if (radianRotation != 0)
			layoutShape = AffineTransform.getRotateInstance(-radianRotation, bounds.getCenterX(), bounds.getCenterY())
					.createTransformedShape(shape);
		TextBox box = new TextBox(layoutShape, text.split("\r\n|\r|\n", -1));
		cachedLayoutBounds = box.bounds;

		Font base = (userFont != null) ? userFont : getSettingsFont();
		float size = (float) (base.getSize2D() * s);
		boolean resize = getResizeFonts();
		TextBox.Layout layout = box.layout(base.deriveFont(size), (float) (extraLineHeight * s));
		while (resize && !layout.fits && size > 1f) {
			size -= Math.max(0.5f, size * 0.05f);
			if (size < 1f)
				size = 1f;
			layout = box.layout(base.deriveFont(size), (float) (extraLineHeight * s));
		}
		if (layout.lines.size() == 0)
			return;
		GeneralPath glyphs = new GeneralPath();
		for (int i = 0; i < layout.lines.size(); i++) {
			TextBox.Line line = (TextBox.Line) layout.lines.elementAt(i);
			glyphs.append(line.layout.getOutline(AffineTransform.getTranslateInstance(line.x, line.baseline)), false);
		}
		cachedTextShape = glyphs;

		int count = (filterList == null) ? 0 : filterList.size();
		cachedFilterImages = new BufferedImage[count];
		cachedFilterImageBounds = new Rectangle[count];
		for (int i = 0; i < count; i++) {
			if (filterList.elementAt(i) instanceof ShadowFilterState)
				renderShadow(i, (ShadowFilterState) filterList.elementAt(i), s);
		}
	}

	/*
	 * The glyphs, grown by the shadow's outline, in its colour and blurred, in an
	 * image grown by the shadow's extra sizes.
	 */
	void renderShadow(int index, ShadowFilterState shadow, double s) {
		Rectangle tb = cachedTextShape.getBounds();
		int[] extra = shadow.getExtraSizes();
		int left = (int) Math.ceil(extra[0] * s) + 1;
		int right = (int) Math.ceil(extra[1] * s) + 1;
		int up = (int) Math.ceil(extra[2] * s) + 1;
		int down = (int) Math.ceil(extra[3] * s) + 1;
		BufferedImage img = new BufferedImage(tb.width + left + right, tb.height + up + down, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = img.createGraphics();
		ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		ig.translate(left - tb.x + shadow.getXOffset() * s, up - tb.y + shadow.getYOffset() * s);
		ig.setColor(shadow.getColor() == null ? Color.BLACK : shadow.getColor());
		ig.fill(cachedTextShape);
		if (shadow.getOutline() > 0) {
			ig.setStroke(new BasicStroke((float) (shadow.getOutline() * 2 * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			ig.draw(cachedTextShape);
		}
		ig.dispose();
		if (shadow.getSize() > 0)
			img = new GaussianFilter((float) (shadow.getSize() * s)).filter(img, null);
		cachedFilterImages[index] = img;
		cachedFilterImageBounds[index] = new Rectangle(tb.x - left, tb.y - up, img.getWidth(), img.getHeight());
	}

	/*
	 * Fits paragraphs of text line by line inside a shape, the text running
	 * horizontally.  The width open to a line is the span of the shape over the
	 * whole height of the line.
	 */
	class TextBox {
		Rectangle2D bounds;
		int top;
		float[] rowLeft;
		float[] rowRight;
		String[] paragraphs;
		FontRenderContext frc = new FontRenderContext(null, true, true);

		class Line {
			TextLayout layout;
			float x;
			float baseline;
		}

		class Layout {
			Vector lines = new Vector();
			boolean fits = true;
			float textTop = Float.NaN;
			float textBottom = Float.NaN;
		}

		TextBox(Shape s, String[] paragraphs) {
			this.paragraphs = paragraphs;
			bounds = s.getBounds2D();
			Area area = new Area(s);
			top = (int) Math.floor(bounds.getY());
			int rows = (int) Math.ceil(bounds.getMaxY()) - top;
			rowLeft = new float[rows];
			rowRight = new float[rows];
			for (int r = 0; r < rows; r++) {
				Area row = new Area(new Rectangle2D.Double(bounds.getX() - 1, top + r, bounds.getWidth() + 2, 1));
				row.intersect(area);
				Rectangle2D rb = row.getBounds2D();
				if (row.isEmpty()) {
					rowLeft[r] = Float.POSITIVE_INFINITY;
					rowRight[r] = Float.NEGATIVE_INFINITY;
				} else {
					rowLeft[r] = (float) rb.getMinX();
					rowRight[r] = (float) rb.getMaxX();
				}
			}
		}

		/*
		 * The span {left, right} inside the shape on every row from y0 to y1, null
		 * when those rows leave the shape's bounds.
		 */
		float[] span(float y0, float y1) {
			int first = (int) Math.floor(y0) - top;
			int last = (int) Math.ceil(y1) - top - 1;
			if (first < 0 || last >= rowLeft.length)
				return null;
			float left = Float.NEGATIVE_INFINITY;
			float right = Float.POSITIVE_INFINITY;
			for (int r = first; r <= last; r++) {
				left = Math.max(left, rowLeft[r]);
				right = Math.min(right, rowRight[r]);
			}
			// Keep the text a little clear of the edge
			return new float[] { left + 2, right - 2 };
		}

		/*
		 * Lays the text out with the vertical justification of the bubble.
		 */
		Layout layout(Font font, float extra) {
			if (forcedTextVerticalStartLocation > 0)
				return layoutFrom((float) (bounds.getY() + forcedTextVerticalStartLocation * scalePercent / 100.0), font, extra);
			Layout best = layoutFrom((float) bounds.getY(), font, extra);
			if (verticalJustification == VERTICAL_TOP || !best.fits || best.lines.size() == 0)
				return best;
			float start = best.textTop;
			for (int tries = 0; tries < 4; tries++) {
				float height = best.textBottom - best.textTop;
				float wanted = (verticalJustification == VERTICAL_BOTTOM)
						? (float) (bounds.getMaxY() - height)
						: (float) (bounds.getY() + (bounds.getHeight() - height) / 2);
				if (wanted <= start + 0.5f)
					break;
				Layout next = layoutFrom(wanted, font, extra);
				if (next.fits) {
					best = next;
					start = wanted;
					continue;
				}
				// Find the lowest start between the last one that fitted and the wanted one
				float low = start;
				float high = wanted;
				while (high - low > 1f) {
					float mid = (low + high) / 2;
					Layout l = layoutFrom(mid, font, extra);
					if (l.fits) {
						best = l;
						low = mid;
					} else
						high = mid;
				}
				break;
			}
			return best;
		}

		/*
		 * Lays the text out from startY down.  A line that cannot hold its next
		 * word moves down a pixel at a time; past the bottom of the shape the text
		 * goes on over the shape's width and the layout does not fit.
		 */
		Layout layoutFrom(float startY, Font font, float extra) {
			Layout result = new Layout();
			LineMetrics lm = font.getLineMetrics("Mg", frc);
			float ascent = lm.getAscent();
			float textHeight = lm.getAscent() + lm.getDescent();
			float lineHeight = textHeight + lm.getLeading() + extra;
			if (lineHeight < 1f)
				lineHeight = 1f;
			float y = startY;
			for (int p = 0; p < paragraphs.length; p++) {
				String para = paragraphs[p];
				if (para.length() == 0) {
					if (span(y, y + textHeight) == null)
						result.fits = false;
					y += lineHeight;
					continue;
				}
				AttributedString as = new AttributedString(para);
				as.addAttribute(java.awt.font.TextAttribute.FONT, font);
				LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(), frc);
				while (measurer.getPosition() < para.length()) {
					TextLayout tl = null;
					float left = 0;
					float right = 0;
					while (tl == null) {
						float[] span = span(y, y + textHeight);
						if (span == null) {
							// Out of the shape: carry on over its width
							result.fits = false;
							left = (float) bounds.getX();
							right = (float) bounds.getMaxX();
							tl = measurer.nextLayout(Math.max(1f, right - left));
						} else if (span[1] - span[0] > 1f) {
							left = span[0];
							right = span[1];
							tl = measurer.nextLayout(right - left, para.length(), true);
						}
						if (tl == null)
							y += 1f;
					}
					Line line = new Line();
					line.layout = tl;
					float advance = tl.getVisibleAdvance();
					if (horizontalJustification == HORIZONTAL_LEFT)
						line.x = left;
					else if (horizontalJustification == HORIZONTAL_RIGHT)
						line.x = right - advance;
					else
						line.x = left + (right - left - advance) / 2;
					line.baseline = y + ascent;
					result.lines.add(line);
					if (Float.isNaN(result.textTop))
						result.textTop = y;
					result.textBottom = y + textHeight;
					y += lineHeight;
				}
			}
			return result;
		}
	}
}
