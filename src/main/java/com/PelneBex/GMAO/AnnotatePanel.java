/*
 * Hosts the page-annotation editor: a toolbar, a scrollable AnnotatorPanel drawing pad, a zoom
 * selector and a modal image-loading dialog, with most drawing work delegated to annPanel.
 * displayNewPage turns a Page DOM fragment into Annotation objects (shape, font, colors, filters,
 * translations) and loads the page image through loadImage. loadImage uses the shared imageCache,
 * an asynchronous HTTP load reported to imageUpdate, a plain file, or a JNLP file dialog. Saving
 * runs the other way: getPageXMLString writes XML text and createDom/createDomChanges build DOM
 * fragments, each first rescaling the annotations to 100% so shapes are stored in the page image's
 * own coordinates. theBackground, pageImage, currentImageScale and the current image size are
 * shared by loading, zooming and saving, and setToolbarButton relies on the button order fixed in
 * buildToolBar.
 */
package com.PelneBex.GMAO;

import com.PelneBex.common.ColorOrGradient;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.DomWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jnlp.ClipboardService;
import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.ServiceManager;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * AnnotatePanel
 * 
 * The panel that holds the toolbar and the annotation drawing pad.
 * 
 */
public class AnnotatePanel extends JPanel implements ActionListener, ImageObserver{
	/**
	 * Built by buildToolBar; setToolbarButton reaches its buttons by index, so the order they are
	 * added in there (polygon, rectangle, oval, bubble toggle, erase, move, eyedropper, autoPoly,
	 * color panel) must not change.
	 */
	JToolBar toolBar;
	/**
	 * Created in buildUI, which the constructor calls before anything else uses it; nearly every
	 * public method here delegates to it, so none of them may run before buildUI.
	 */
	AnnotatorPanel annPanel;

	JFrame annInfoFrame;
	AnnotationInformationPanel annInfoPanel;

	/**
	 * The background currently shown; it is the page image at 100% and otherwise the scaled copy
	 * that imageUpdate receives after scaleImage asks for one.
	 */
	ImageIcon theBackground;
	// The page's own image at its own size; theBackground may be a zoomed copy of it
	ImageIcon pageImage;
	Annotator currentAnnotator;

	/**
	 * Static so the static setInfoDisplayText can reach it; set in buildUI, and until then status
	 * text only goes to standard output.
	 */
	static JLabel infoDisplay;
	/**
	 * Keyed by the configured image location followed by the image name, holding full-size page
	 * icons; the same table is handed to the cache watcher thread, and Hashtable's own locking
	 * covers access from both threads.
	 */
	Hashtable<String, ImageIcon> imageCache;
	/**
	 * Together with currentImageHeight, -1 means the size is not known yet; imageUpdate fills them
	 * in as the WIDTH and HEIGHT flags arrive, and scaleImage waits while either is still -1.
	 */
	int currentImageWidth = -1;
	int currentImageHeight = -1;
	/**
	 * The Image attribute of the current page; imageUpdate uses it to rebuild the cache key, and
	 * scaleImage does nothing while it is empty.
	 */
	String currentFileName = "";

	/**
	 * Zoom in percent, where 100 is the page image's own size; the save paths temporarily scale
	 * annotations to 100 and restore this value afterwards.
	 */
	int currentImageScale = 100;
	/**
	 * Index 3 ("100%") is what the constructor and loadImage select; "Fit Window" is computed from
	 * the viewport in actionPerformed, and every other entry is parsed as a number after stripping
	 * a trailing percent sign.
	 */
	String zoom[] = { "200%", "150%", "125%", "100%", "75%", "50%", "25%", "Fit Window" };
	JComboBox zoomLevel;
	JScrollPane scrollPane;
	GMAOCacheWatcher cw;

	JProgressBar imageProgress;
	JDialog progressDialog;
	JLabel progressLabel;
	Properties props;
	/**
	 * Set by the progress dialog's Cancel button; the next imageUpdate call clears it and returns
	 * false, which stops further updates for that image.
	 */
	boolean cancelLoad = false;
	/**
	 * The detailed pattern is the one the save paths write Created dates in, so saved dates come
	 * back through parseDate's first attempt.
	 */
	SimpleDateFormat detailedFormatter;
	SimpleDateFormat dateFormatter;
	SimpleDateFormat monthDayYearFormatter;
	GMAOGUI thegui;
	/**
	 * Its label doubles as its state and its action command, switching between "Hide Bubbles" and
	 * "Show Bubbles" in toggleBubbleVisibility.
	 */
	JButton bubbleToggle = null;
	private static String infoDisplayText;
	
	/**
	 * The page resolution, -1 when unknown; read from the page's XResolution and YResolution
	 * attributes, replaced by the image size in takePageImage, and written out only when both are
	 * set.
	 */
	long annotationResolutionX = -1;
	long annotationResolutionY = -1;
	/**
	 * Built once in the constructor; falls back to the crosshair when the platform cannot make
	 * custom cursors.
	 */
	Cursor eyedropperCursor;
	
	/**
	 * Shared by both save paths to write Area bubbles and by displayNewPage to read them back.
	 */
	XStream xstream = new XStream();
	{
		// XStream reads back only the types it is allowed: Area bubbles and their curves
		xstream.allowTypes(new Class[] { Area.class });
		xstream.allowTypesByWildcard(new String[] { "sun.awt.geom.*", "java.awt.geom.*" });
	}
	
	// The auto polygon.  Only generated as needed.
	public AutoPolygon autoPoly = null;
	/**
	 * Created on the first press of the autoPoly button together with apcWindow, and registered
	 * then as a mouse listener on annPanel.
	 */
	public AutoPolygonControl autoPolyControl = null;
	/**
	 * Stays non-null after the first use; closing it only hides it, so later autoPoly presses show
	 * the same window again.
	 */
	private JFrame apcWindow = null;
	private static final boolean debugFilterSave = false;
	

	public AnnotatePanel(Properties props, GMAOGUI thegui) {
		this.props = props;		// This has to happen first!!!

		this.thegui = thegui;
		imageCache = new Hashtable<String, ImageIcon>();

		// The watcher gets the same cache table and properties and starts its thread here, before
		// any image is loaded into the cache.
		cw = new GMAOCacheWatcher(imageCache, props);
		cw.start();		// Starts the cache watcher

		// Zoom level selector
		zoomLevel = new JComboBox(zoom);
		// The custom editor plus setEditable lets the user type a zoom such as "80%" or "80",
		// which actionPerformed parses.
		PercentComboBoxEditor pcbe = new PercentComboBoxEditor();
		zoomLevel.setEditor(pcbe);
		zoomLevel.setEditable(true);
		zoomLevel.addActionListener(this);
		// The listener is already attached, so any action event this selection causes reaches
		// actionPerformed; pageImage is still null then, so scaleImage does nothing.
		zoomLevel.setSelectedItem(zoom[3]);
		// buildUI creates annPanel and infoDisplay and adds infoDisplay to thegui's content pane,
		// so thegui must be usable at this point.
		buildUI(this, null, props);
		imageProgress = new JProgressBar(0, 100);
		imageProgress.setStringPainted(true);
		// Modal, so the setVisible(true) in loadImage blocks its caller until imageUpdate or the
		// Cancel button hides the dialog.
		progressDialog = new JDialog(thegui, "Loading image, please wait...", true);
		progressLabel = new JLabel("Now loading: Image name unknown");
		progressDialog.getContentPane().setLayout(new BorderLayout());
		progressDialog.getContentPane().add(progressLabel, BorderLayout.NORTH);

		progressDialog.getContentPane().add(imageProgress);
		Box tempBox = new Box(BoxLayout.X_AXIS);		// A horizontal box
		tempBox.add(Box.createGlue());
		JButton tempCancel = new JButton("Cancel");
		// The button's action command is its label, "Cancel", which actionPerformed matches.
		tempCancel.addActionListener(this);
		tempBox.add(tempCancel);
		detailedFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
		monthDayYearFormatter = new SimpleDateFormat("MMM dd, yyyy");
		progressDialog.getContentPane().add(tempBox, BorderLayout.SOUTH);
		progressDialog.pack();

		// Create the eyedropper cursor
		Toolkit tk = Toolkit.getDefaultToolkit();
		ImageIcon eyedropperImage = new ImageIcon(getClass().getClassLoader().getResource("images/eyedropper_cursor.png"));
		// Toolkit reports a best size of 0 by 0 when custom cursors are not supported, which is
		// the case the check below catches.
		Dimension cursorSize = tk.getBestCursorSize(eyedropperImage.getIconWidth(), eyedropperImage.getIconHeight());
		if (cursorSize.getWidth() == 0 || cursorSize.getHeight() == 0) {
			eyedropperCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		} else {
			// hot spot point is 1,31
			eyedropperCursor = tk.createCustomCursor(eyedropperImage.getImage(), new Point(1, 31), "Eyedropper Cursor");
		}
	}

	public AnnotatePanel(Properties props, DocumentFragment pageInfo, GMAOGUI thegui) {
		// All panel and dialog setup must be finished before the page can be shown, so the other
		// constructor runs first.
		this(props, thegui);
		displayNewPage(pageInfo);
	}
	
	/**
	 * Only annPanel and the cache watcher get the new object; this panel keeps the props reference
	 * it was built with. A cacheSize that is not an integer throws NumberFormatException here.
	 */
	public void setProperties(Properties props) {
		annPanel.setProperties(props);
		cw.setCacheSize(Integer.parseInt(props.getProperty("cacheSize", "3")));
	}
	
	public void rebuildStyleMenu() {
		annPanel.rebuildStyleMenu();
	}

	public void displayNewPage(DocumentFragment pageInfo) {// Shows that a new page has been selected, so it ...

		// Nuke the previous autopoly information
		if (autoPoly != null)
			autoPoly.dispose();
		// The auto polygon was built from the previous page's image, so it is dropped;
		// setToolbarButton builds a new one the next time autoPoly is chosen.
		autoPoly = null;
		
		// draws the background image, adds in the annotations, etc.
		if (pageInfo != null)
			pageInfo.getChildNodes();
		// Only one Page element is expected; extra children are reported but ignored, and the
		// first child is used as the page.
		if (pageInfo.getChildNodes().getLength() != 1)
			System.out.println("pageInfo document fragment has too many children!!");
		Node page = pageInfo.getFirstChild();
		NamedNodeMap attrs = page.getAttributes();
		// Number is required: getNamedItem returns null when it is absent and the following
		// getNodeValue call then fails.
		String pageNumber = attrs.getNamedItem("Number").getNodeValue();
		String imgName;
		if (attrs.getNamedItem("Image") != null)
			imgName = attrs.getNamedItem("Image").getNodeValue();
		else
			imgName = null;
		if (imgName == null)
			System.out.println("Image attribute is null for pageInfo node!");

		// These values can be replaced right away: when loadImage finds the image in the cache or
		// reads it from a file, takePageImage sets the resolution from the image's own size.
		if (attrs.getNamedItem("XResolution") != null)
			annotationResolutionX = Long.parseLong(attrs.getNamedItem("XResolution").getNodeValue());
		if (attrs.getNamedItem("YResolution") != null)
			annotationResolutionY = Long.parseLong(attrs.getNamedItem("YResolution").getNodeValue());
		
		// Cleared first so that a failed or cancelled load leaves no stale image; loadImage
		// returns only after a cache hit, a file read, or the modal progress dialog closing, so at
		// the next step theBackground holds the new image or null.
		theBackground = null;
		loadImage(imgName);
		annPanel.setBackground(theBackground);

		// Check and see if we have any annotations for this page!
		annPanel.requestFocus();

		// getElementsByTagName finds Bubble elements at any depth in document order, so
		// annotations are added in that order; the stored Number attribute is not read, because
		// saving renumbers bubbles by position.
		NodeList bubbles = ((Element) page).getElementsByTagName("Bubble");
		for (int i = 0; i < bubbles.getLength(); i++) {
			Node bubble = bubbles.item(i);
			if (bubble.getNodeName().equals("Bubble")) {

				Element bubElement = (Element) bubble;
				attrs = bubble.getAttributes();
				String type = null;
				if (attrs.getNamedItem("Type") != null)
					type = attrs.getNamedItem("Type").getNodeValue();
				
				long bid = -1;
				// DOM getAttribute returns an empty string for a missing attribute, so absence
				// keeps -1; a present but non-numeric value throws NumberFormatException out of
				// this method.
				if (! "".equals(bubElement.getAttribute("BubbleID"))) {
					bid = Long.parseLong(bubElement.getAttribute("BubbleID"));
				}

				Annotation note = null;
				Shape shape = null;
				String character = "*unknown*";
				if (attrs.getNamedItem("Character") != null)
					character = attrs.getNamedItem("Character").getNodeValue();
				double theta = 0;
				if (attrs.getNamedItem("RadianRotation") != null) {
					try {
					// A rotation that does not parse is logged and left at 0, so the bubble is
					// drawn unrotated.
					theta = Double.parseDouble(attrs.getNamedItem("RadianRotation").getNodeValue());
					} catch (Exception e) {
						System.err.println("Exception trying to parse rotation: "+e);
					}
				}
			
				// The two Point children are opposite corners and the size is their difference:
				// points (10,20) and (110,70) give a 100 by 50 shape at (10,20).
				if (type != null && (type.equals("Rectangle") || type.equals("Oval"))) {
					NodeList points = ((Element) bubble).getElementsByTagName("Point");
					Node point = points.item(0);
					attrs = point.getAttributes();
					double x1 = (Double.parseDouble(attrs.getNamedItem("X").getNodeValue()));
					double y1 = (Double.parseDouble(attrs.getNamedItem("Y").getNodeValue()));
					point = points.item(1);
					attrs = point.getAttributes();
					double x2 = Double.parseDouble(attrs.getNamedItem("X").getNodeValue());
					double y2 = Double.parseDouble(attrs.getNamedItem("Y").getNodeValue());
					if (type.equals("Rectangle"))
						shape = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
					else if (type.equals("Oval"))
						shape = new Ellipse2D.Double(x1, y1, x2 - x1, y2 - y1);
				} else if (type != null && type.equals("Polygon")) {
					// Polygon points are parsed as integers, which matches what the save paths
					// write; the first point starts the path, each later one adds a line, and
					// closePath joins the last point back to the first.
					NodeList points = ((Element) bubble).getElementsByTagName("Point");
					GeneralPath poly = new GeneralPath();
					for (int j = 0; j < points.getLength(); j++) {
						if (points.item(j).getNodeName().equals("Point")) {
							attrs = points.item(j).getAttributes();
							int x = Integer.parseInt(attrs.getNamedItem("X").getNodeValue());
							int y = Integer.parseInt(attrs.getNamedItem("Y").getNodeValue());
							if (j == 0)
								poly.moveTo(x, y);
							else
								poly.lineTo(x, y);
						} else {
							break;
						}
					}
					poly.closePath();
					shape = poly;
				} else if (type != null && type.equals("Area")) {
					// The element named after the Area class is searched at any depth, so it is
					// found both directly under Bubble (text save) and inside the Area wrapper
					// element (DOM save).
					Element areaElement = (Element) ((Element) bubble).getElementsByTagName("java.awt.geom.Area").item(0);
					DomReader dreader = new DomReader(areaElement);
					shape = (Area) this.xstream.unmarshal(dreader);
				} else if (type == null){
					System.err.println("Unable to parse bubble "+bubble+" ... skipping");
					continue;
				}
				
				note = new Annotation(shape, props, annPanel);
				note.setBubbleID(bid);
				// Rotation is only set when non-zero, so unrotated bubbles keep the Annotation's
				// own default.
				if (theta != 0)
					note.setRadianRotation(theta);
				
				attrs = bubble.getAttributes();
				
				// We should make this a call in the Annotation's API
				if (attrs.getNamedItem("VerticalJustification") != null) {
					String just = attrs.getNamedItem("VerticalJustification").getNodeValue();
					// The save side writes nothing for center, "top" or "bottom" otherwise, and a
					// number instead when a forced start location above 0 is set; this reverses
					// that, so "35" becomes a forced vertical start of 35.
					if ("top".equals(just)) {
						note.setVerticalJustification(Annotation.VERTICAL_TOP);
					} else if ("bottom".equals(just)) {
						note.setVerticalJustification(Annotation.VERTICAL_BOTTOM);
					} else if ("center".equals(just)) {
						note.setVerticalJustification(Annotation.VERTICAL_CENTER);
					} else {
						try {
							int force = Integer.parseInt(just);
							note.setForcedTextVerticalStartLocation(force);
						}  catch (NumberFormatException nfe) {
							System.err.println("Ignoring a non-understood vertical text justification: "+just);
						}
					}
				}
				
				// Only "left" and "right" are understood; anything else leaves the note's own
				// horizontal default in place.
				if (attrs.getNamedItem("HorizontalJustification") != null) {
					String just = attrs.getNamedItem("HorizontalJustification").getNodeValue();
					if ("left".equals(just)) {
						note.setHorizontalJustification(Annotation.HORIZONTAL_LEFT);
					} else if ("right".equals(just)) {
						note.setHorizontalJustification(Annotation.HORIZONTAL_RIGHT);
					}
				}

				// Get the font information, create the font, and set the font of the note
				NodeList fontInfoList = ((Element) bubble).getElementsByTagName("FontInformation");
				if (fontInfoList.getLength() > 0) {
					Element fontInfo = (Element) fontInfoList.item(0);
					NamedNodeMap fontAttrs = fontInfo.getAttributes();
					int style = Font.PLAIN;
					// isBold and isItalic are required once FontInformation exists; both true
					// gives BOLD|ITALIC, and neither gives PLAIN.
					boolean bold = fontAttrs.getNamedItem("isBold").getNodeValue().equals("true");
					boolean italic = fontAttrs.getNamedItem("isItalic").getNodeValue().equals("true");
					if (!bold && !italic)
						style = Font.PLAIN;
					else {
						style |= (bold) ? Font.BOLD : 0;
						style |= (italic) ? Font.ITALIC : 0;
					}

					// TODO: This is a hack, get rid of it!
					if (fontAttrs.getNamedItem("extraLineHeight") != null)
						note.setExtraLineHeight(Integer.parseInt(fontAttrs.getNamedItem("extraLineHeight").getNodeValue()));
					// FontFamily and FontSize must be present and FontSize must be an integer, or
					// this call throws.
					note.setUserFont(new Font(
								  fontAttrs.getNamedItem("FontFamily").getNodeValue(), 
								  style,
								  Integer.parseInt(fontAttrs.getNamedItem("FontSize").getNodeValue())));
					// Check to see if outlines are set on.
					if (fontAttrs.getNamedItem("outline") != null &&
					    fontAttrs.getNamedItem("outline").getNodeValue() != null &&
					    fontAttrs.getNamedItem("outline").getNodeValue().equals("true")) {
						try {
							// Old-style outline attributes become a single OutlineFontFilterState;
							// the size is truncated, so "2.5" gives 2. Any parse failure here only
							// drops the outline and leaves the rest of the bubble intact.
							int size = (int) Float.parseFloat(fontAttrs.getNamedItem("outlineSize").getNodeValue());
							ColorOrGradient cog = new ColorOrGradient(fontAttrs.getNamedItem("outlineColor").getNodeValue());
							DefaultListModel dlm = new DefaultListModel();
							// Old-style outline information becomes an outline font filter
							dlm.addElement(new com.PelneBex.GMAO.filter.OutlineFontFilterState(size, cog, 0, 0, 1.0f));
							// A FilterList element read further down replaces this list, so when
							// both are present the FilterList wins.
							note.setFilterList(dlm);
						} catch (Exception e) {
							System.err.println("Exception while parsing font outline information (aborting outline info parse): "+e);
						}
					}
				}
				
				// Get the color information and set the bubble colors.
				NodeList colorInfoList = ((Element) bubble).getElementsByTagName("ColorInformation");
				if (colorInfoList.getLength() > 0) {
					Element colorInfo = (Element) colorInfoList.item(0);
					NamedNodeMap colorAttrs = colorInfo.getAttributes();
					// All four color attributes are required once ColorInformation exists; opacity
					// must parse as a float.
					note.setBackgroundColor(new ColorOrGradient(colorAttrs.getNamedItem("bgColor").getNodeValue()));
					note.setOutlineColor(new ColorOrGradient(colorAttrs.getNamedItem("fgColor").getNodeValue()));
					note.setTextColor(new ColorOrGradient(colorAttrs.getNamedItem("textColor").getNodeValue()));
					note.setAlphaComposite(Float.parseFloat(colorAttrs.getNamedItem("opacity").getNodeValue()));
				}

				// Get the filter list and set the bubble's filters.
				NodeList filterInfoList = ((Element) bubble).getElementsByTagName("FilterList");
				if (filterInfoList.getLength() > 0) {
					try {
				    	int tryChild = 0;
						// Sometimes there is an extra child before the filter data, sometimes there is not
						if(filterInfoList.item(0).getChildNodes().item(1) == null){
							tryChild = 0;
					    }else{
					    	tryChild =1;
					    	}
				    	
						// The chosen node is serialized back to XML text, with the configured
						// encoding named in its declaration, so the decoder can read it.
						String data = convertDOMtoString(filterInfoList.item(0).getChildNodes().item(tryChild));
						
						// XMLDecoder makes every object and call the file names, so only a plain list of
						// filter settings reaches it
						Object list = null;
						// The check runs on the DOM node before decoding; a rejected list leaves
						// list null, so the note keeps whatever filters it already had.
						if (isPlainFilterList(filterInfoList.item(0).getChildNodes().item(tryChild))) {
							// Decode through a byte stream in the configured XML file encoding
							XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(data.getBytes(props.getProperty("xmlFile.encoding", "utf8"))));
							list = dec.readObject();
							dec.close();
						} else
							System.err.println("Skipping a filter list that holds more than filter settings");
						
						// Only a Vector result is used, and it is copied element by element into a
						// DefaultListModel in the same order.
						if (list instanceof Vector) {
							Vector vl = (Vector) list;
							DefaultListModel dlm = new DefaultListModel();
							int len = vl.size();
							dlm.ensureCapacity(len);
							for (int listi = 0; listi < len; listi++) {
								dlm.add(listi, vl.get(listi));
							}
							note.setFilterList(dlm);
						}
					} catch (UnsupportedCharsetException uce) {
						System.err.println("UsupportedCharsetException when trying to reconstitute FilterList: "+uce);
						uce.printStackTrace();
					} catch (UnsupportedEncodingException uee) {
						System.err.println("UsupportedEncodingException when trying to reconstitute FilterList: "+uee);
						uee.printStackTrace();
					}
				}

				NodeList translations = ((Element) bubble).getElementsByTagName("Translation");

				// Numbering starts at 1 for each bubble and advances only for Translation elements
				// with content, so an empty Translation does not use up a number.
				int noteNum = 1;

				// Get the translations for this bubble
				for (int k = 0; k < translations.getLength(); k++) {
					if (translations.item(k).getNodeName().equals("Translation")) {
						Element transElement = (Element) translations.item(k);
						attrs = translations.item(k).getAttributes();

						// Handle the language attribute
						NoteCustomField langField = new NoteCustomField("Language", transElement.getAttribute("Language"), true);
						Vector lfv = new Vector();
						lfv.add(langField);

						if (translations.item(k).hasChildNodes()) {
							String transText = translations.item(k).getFirstChild().getNodeValue();

							Note theNote = new Note(transText, noteNum++, lfv);

							// Handle creation date
							if (attrs.getNamedItem("Created") != null) {
								// parseDate returns null when no known format matches, and then
								// the Note keeps its own date.
								Date tdate = parseDate(attrs.getNamedItem("Created").getNodeValue());
								if (tdate != null)
									theNote.setDate(tdate);
							}
							
							// Set the translation's ID if one is set
							if (! "".equals(transElement.getAttribute("TranslationID")))
								theNote.setTranslationID(Long.parseLong(transElement.getAttribute("TranslationID")));
							
							// Author is required; a Translation without it fails here. The
							// bubble's Character is then copied onto every note of the bubble.
							theNote.setAnnotator(new Annotator(attrs.getNamedItem("Author").getNodeValue(), ""));
							theNote.setCustomFieldValue("Character", character);

							note.addNote(theNote);
						}
					}
				}

				// Added only after shape, fonts, colors, filters and notes are all set on it.
				annPanel.addAnnotation(note);
			}
		}
		invalidate();
	}

	// What XMLEncoder writes for a Vector of filter states: these elements, classes and properties
	static final java.util.List<String> FILTER_LIST_TAGS = java.util.Arrays.asList("java", "object", "void", "string",
			"int", "float", "double", "long", "short", "byte", "char", "boolean", "null");
	/**
	 * XMLEncoder writes class="java.beans.XMLDecoder" on its root java element, so that entry must
	 * stay alongside the Vector, color and filter-state classes.
	 */
	static final java.util.List<String> FILTER_LIST_CLASSES = java.util.Arrays.asList("java.beans.XMLDecoder",
			"java.util.Vector", "java.awt.Color", "com.PelneBex.common.ColorOrGradient",
			"com.PelneBex.GMAO.filter.ShadowFilterState", "com.PelneBex.GMAO.filter.OutlineFontFilterState");
	/**
	 * Names allowed in property attributes: the bean properties that the filter states and their
	 * colors are written with.
	 */
	static final java.util.List<String> FILTER_LIST_PROPERTIES = java.util.Arrays.asList("XOffset", "YOffset", "color",
			"opacity", "outline", "size", "layerTarget", "attributeText");

	/*
	 * True when the node holds only a Vector of filter states as XMLEncoder writes it: no other
	 * class, no method but add, no property but the filter states' own.
	 */
	static boolean isPlainFilterList(Node n) {
		// Text and comment nodes pass, so whitespace between elements does not reject a list; any
		// other non-element node does.
		if (n.getNodeType() != Node.ELEMENT_NODE)
			return n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.COMMENT_NODE;
		if (!FILTER_LIST_TAGS.contains(n.getNodeName()))
			return false;
		NamedNodeMap attrs = n.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.item(i).getNodeName();
			String value = attrs.item(i).getNodeValue();
			// Each attribute must be a listed class, method="add", a listed property, or one of
			// id, idref and version; for example, class="java.util.HashMap" rejects the whole
			// list.
			if (name.equals("class") ? !FILTER_LIST_CLASSES.contains(value)
					: name.equals("method") ? !value.equals("add")
					: name.equals("property") ? !FILTER_LIST_PROPERTIES.contains(value)
					: !(name.equals("id") || name.equals("idref") || name.equals("version")))
				return false;
		}
		// Every descendant is checked recursively, and one rejected node rejects the entire list.
		for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling())
			if (!isPlainFilterList(child))
				return false;
		return true;
	}

	/**
	 * Serializes a DOM node back into XML text.
	 *
	 * @param dom
	 *            The DOM tree you wish to turn back into ("flat") XML
	 * @return String containing serialized representation of the DOM, or an
	 *         empty string on failure
	 */
	public String convertDOMtoString(Node dom) {
		try {
			TransformerFactory xformFactory = TransformerFactory.newInstance();
			// A transformer made without a stylesheet copies the node unchanged, so the result is
			// the node's own XML text.
			Transformer idTransform = xformFactory.newTransformer();
			idTransform.setOutputProperty(OutputKeys.ENCODING, props.getProperty("xmlFile.encoding", "utf8"));
			Source input = new DOMSource(dom);
			StringWriter sw = new StringWriter();
			Result output = new StreamResult(sw);
			idTransform.transform(input, output);
			return sw.toString();
		} catch (TransformerConfigurationException tce) {
			// Error generated by the transformer
			JOptionPane.showMessageDialog(this, "Error in XML Transformer configuration.  Can't save XML file.",
					"XML Transform Error", JOptionPane.ERROR_MESSAGE);
		} catch (TransformerException te) {
			// Error generated by the transformer
			JOptionPane.showMessageDialog(this, "Error in XML Transforming.  Can't save XML file.", "XML Transform Error",
					JOptionPane.ERROR_MESSAGE);
		}
		System.err.println("Failed to convert DOM node "+dom+" to String, bailing out.");
		// On failure the caller gets an empty string, after the error dialog and log line above.
		return "";

	}

	
	public void invalidateCaches() {
		annPanel.invalidateCaches();
	}
	
	/*
	 * Parses a date string, trying each known date format in turn.
	 * Returns null if none of them match.
	 */
	public Date parseDate(String theDate) {
		Date tdate = null;
		try {
			// The detailed pattern must come first: DateFormat.parse(String) may leave trailing
			// text unread, so the date-only pattern would also accept a full timestamp and
			// silently drop its time.
			tdate = detailedFormatter.parse(theDate);
		} catch (ParseException pe) {
		}
		if (tdate == null) {
			try {
				tdate = dateFormatter.parse(theDate);
			} catch (ParseException pe) {
			}
		}
		if (tdate == null) {
			try {
				tdate = monthDayYearFormatter.parse(theDate);
			} catch (ParseException pe) {
			}
		}
		if (tdate == null) {
			try {
				// A last attempt with the medium date style in US English, so English month names
				// match whatever the default locale is.
				tdate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).parse(theDate);
			} catch (ParseException pe) {
			}
		}
		if (tdate == null)
			System.err.println("Date parsing for \""+theDate+"\" failed using all known date parsing methods.");

		return tdate;
	}

	public ImageIcon getBackgroundImage() {
		return theBackground;
	}

	/*
	 * Returns the latest annotation (searching from the end) that has notes
	 * attached to it. If no annotation has any notes, a new, empty annotation
	 * is returned that is not added to the panel.
	 */
	public Annotation getLastAnnotation() {
		Vector t = annPanel.getAnnotations();
		int tSize = t.size();
		
		// back runs from 1 to the size, so the index goes from the last element to the first; for
		// three annotations it tries 2, 1, then 0.
		for (int back = 1; back <= tSize; back++) {
			if (((Annotation) t.elementAt(tSize - back)).getNumNotes() > 0) {
				return ((Annotation) t.elementAt(tSize - back));
			}
		}
		
		// The fallback has a null shape and is not added to annPanel, so callers always get an
		// object, never null.
		return new Annotation(null, props, annPanel);
	}

	/**
	 * Every caller writes the same static field before the update is queued on the event dispatch
	 * thread, so when several calls come quickly only the latest text ends up shown.
	 */
	public static void setInfoDisplayText(String text) {
		infoDisplayText = text; // Set the static member so whenever the Swing
		// thread can run
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateInfoDisplayText();
			}
		});
	}

	public static void updateInfoDisplayText() {
		// Before buildUI has created the label, text only goes to standard output.
		if (infoDisplay != null)
			infoDisplay.setText(infoDisplayText);
		else {
			System.out.println("AnnotatePanel.updateInfoDisplayText: "+infoDisplayText);
		}
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public String getPageXMLString(String image, String number) {
		setInfoDisplayText("Creating DOM for this page...");
		// Annotations are scaled to 100% so the stored coordinates are in page-image pixels
		// whatever the zoom; tempScale is used to put the zoom back afterwards.
		int tempScale = currentImageScale;
		annPanel.scaleAnnotations(100);
		try {
			String xml = "<Page Image=\"" + image + "\" Number=\"" + number + "\"";
			// Only set the resolution if we have a value in both
			// dimensions and the setting is actually enabled
			if (annotationResolutionX != -1 && annotationResolutionY != -1 &&
					"true".equals(props.getProperty("saveAnnotationResolution", "true"))) {
				xml += " XResolution=\"" + annotationResolutionX + "\" YResolution=\"" + annotationResolutionY + "\"";
			}
			xml += ">\n";
			Vector annotations;
			annotations = annPanel.getAnnotations();
			if (annotations == null) {
				System.out.println("There are no annotations on this page!");
				return null;
			}

			for (int i = 0; i < annotations.size(); i++) {
				Annotation note = ((Annotation) annotations.elementAt(i));
				// Number is the 0-based position in the vector; displayNewPage does not read it
				// back.
				xml += "  <Bubble Number=\"" + i + "\"";
				if (note.getBubbleID() != -1)
					xml += " BubbleID=\""+note.getBubbleID()+"\"";
				
				// The child elements are built first but appended only after the Type attribute
				// closes the Bubble start tag, because attributes must come before child content.
				String fontInfoString = "";
				String colorInfoString = "";
				String filterInfoString = "";
				
				// Font information is written only when the user chose a family; outline and
				// extraLineHeight attributes are added only when those are set.
				if (note.getUserFontFamily() != null) {
					fontInfoString = "    <FontInformation " +
					"FontFamily=\"" + note.getUserFontFamily() + "\" " +
					"FontSize=\"" + note.getUserFontSize() + "\" " +
					"isBold=\"" +
					(note.getUserFontBold() ? "true" : "false") + "\" " +
					"isItalic=\""
					+ (note.getUserFontItalic() ? "true" : "false") + "\" ";
					
					if (note.getUserFontOutline()) {
						fontInfoString += "outline=\"true\" outlineSize=\"" + note.getUserFontOutlineSize() + "\" outlineColor=\""
								+ note.getUserFontOutlineColor().getAttributeText() + "\" ";
					}

					if (note.getUserLineHeightSet()) {
						fontInfoString += "extraLineHeight=\"" + note.getExtraLineHeight() + "\" ";
					}
					
					fontInfoString += "/>\n";
				}

				// Colors are written only when the user set them; the opacity is the alpha of the
				// note's composite.
				if (note.getUserSetColors()) {
					colorInfoString = "    <ColorInformation " + "bgColor=\"" + note.getBackgroundColor().getAttributeText()
							+ "\" " + "fgColor=\"" + note.getOutlineColor().getAttributeText() + "\" " + "textColor=\""
							+ note.getTextColor().getAttributeText() + "\" " + "opacity=\""
							+ note.getAlphaComposite().getAlpha() + "\" />\n";

				}

				if (note.getFilterList() != null && note.getFilterList().size() > 0) {
					// Save the applied Filters
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					XMLEncoder enc = new XMLEncoder(baos);
					// The filters are copied into a Vector so the encoder writes a Vector, which
					// is the only result type displayNewPage accepts.
					enc.writeObject(new Vector(java.util.Arrays.asList(note.getFilterList().toArray())));
					
					enc.close();
					String shortString = new String(baos.toByteArray(), props.getProperty("xmlFile.encoding", "utf8"));

					// Trim off the XML declaration so only the <java> element remains
					shortString = shortString.substring(shortString.indexOf("<java "));
									
					// The newline after the start tag is the text node that makes displayNewPage
					// pick child 1 for lists saved this way.
					filterInfoString = "<FilterList>\n" + shortString + "\n</FilterList>\n";
					
				}

				// Write out character type
				if (note.getNumNotes() > 0) {
					// Only the first note's Character is saved; on loading it is copied back onto
					// every note of the bubble.
					xml += " Character=\"" + GMAOHTMLExport.escapeXMLCharacters(note.getNote(0).getCustomFieldValue("Character")) + "\"";
				}

				if (note.getRadianRotation() != 0)
					xml += " RadianRotation=\""+note.getRadianRotation()+"\"";
				
				// Save vertical justification
				if (note.getVerticalJustification() != Annotation.VERTICAL_CENTER) {
					xml += " VerticalJustification=\""; 
					// A forced start location above 0 is written as its number and otherwise as
					// top or bottom; center is left out, matching how displayNewPage reads it.
					if (note.getForcedTextVerticalStartLocation() > 0)
						xml += note.getForcedTextVerticalStartLocation();
					else	
						xml += (note.getVerticalJustification() == Annotation.VERTICAL_TOP) ? "top" : "bottom";
					xml +=  "\"";
				}
				
				// Save horizontal justification
				if (note.getHorizontalJustification() != Annotation.HORIZONTAL_CENTER) {
					xml += " HorizontalJustification=\""
							+ ((note.getHorizontalJustification() == Annotation.HORIZONTAL_LEFT) ? "left" : "right") + "\"";
				}
						
				if (note.getOriginalShape() instanceof java.awt.geom.Rectangle2D.Double) {
					xml += " Type=\"Rectangle\">\n" + fontInfoString + colorInfoString + filterInfoString;
					java.awt.geom.Rectangle2D.Double rect = (java.awt.geom.Rectangle2D.Double) note.getOriginalShape();
					// Coordinates are truncated to int: a rectangle at (10.7, 20.2) with size 99.6
					// by 50 is saved as points (10,20) and (110,70).
					xml += "    <Point X=\"" + (int) rect.getX() + "\"";
					xml += " Y=\"" + (int) rect.getY() + "\" />\n";
					xml += "    <Point X=\"" + (int) (rect.getX() + rect.getWidth()) + "\"";
					xml += " Y=\"" + (int) (rect.getY() + rect.getHeight()) + "\" />\n";
				} else if (note.getOriginalShape() instanceof java.awt.geom.Ellipse2D.Double) {
					xml += " Type=\"Oval\">\n" + fontInfoString + colorInfoString + filterInfoString;
					java.awt.geom.Ellipse2D.Double ellipse = (java.awt.geom.Ellipse2D.Double) note.getOriginalShape();
					xml += "    <Point X=\"" + (int) ellipse.getX() + "\"";
					xml += " Y=\"" + (int) ellipse.getY() + "\" />\n";
					xml += "    <Point X=\"" + (int) (ellipse.getX() + ellipse.getWidth()) + "\"";
					xml += " Y=\"" + (int) (ellipse.getY() + ellipse.getHeight()) + "\" />\n";
				} else if (note.getOriginalShape() instanceof java.awt.geom.GeneralPath) {
					xml += " Type=\"Polygon\">\n" + fontInfoString + colorInfoString + filterInfoString;
					GeneralPath poly = (GeneralPath) note.getOriginalShape();
					PathIterator pi = poly.getPathIterator(null); // Don't need
					// transform
					// only the end point of each segment is written

					double[] arr = new double[6];
					int lastX = -1;
					int lastY = -1;
					while (!pi.isDone()) {
						pi.currentSegment(arr);
						int x = (int) arr[0];
						int y = (int) arr[1];
						// Consecutive points that truncate to the same pair are dropped: (5.2,7.9)
						// then (5.8,7.1) both become (5,7) and only one is written. A close
						// segment fills no coordinates, so arr still holds the last point and the
						// check drops it too.
						if (x != lastX || y != lastY) {
							xml += "    <Point X=\"" + x + "\" Y=\"" + y + "\" />\n";
							lastX = x;
							lastY = y;
						}
						pi.next();
					}

				} else if (note.getOriginalShape() instanceof java.awt.geom.Area) {
					// The XStream text is added inline; its root element is named after the Area
					// class, which is what displayNewPage looks for.
					xml += " Type=\"Area\">\n" + fontInfoString + colorInfoString + filterInfoString + xstream.toXML(note.getOriginalShape());
				}

				for (int k = 0; k < note.getNumNotes(); k++) {
					Note trans = note.getNote(k);
					// Notes with no annotator are saved with the author "unknown".
					String auth = "unknown";
					if (trans.getAnnotator() != null)
						auth = GMAOHTMLExport.escapeXMLCharacters(trans.getAnnotator().getID());

					xml += "    <Translation Author=\"" + auth + "\"";
					if (trans.getCustomFieldValue("Language") != null)
						xml += " Language=\"" + GMAOHTMLExport.escapeXMLCharacters(trans.getCustomFieldValue("Language")) + "\"";

					if (trans.getTranslationID() != -1)
						xml += " TranslationID=\""+trans.getTranslationID()+"\"";
					
					// Written in the detailed format, so parseDate reads it back on its first
					// attempt.
					xml += " Created=\"" + detailedFormatter.format(trans.getDate()) + "\">";
					xml += GMAOHTMLExport.escapeXMLCharacters(trans.getNote());
					xml += "</Translation>\n";
				}
				xml += "  </Bubble>\n";

			}
			// On success the annotations are returned to the zoom in use; the catch below does the
			// same when an exception escapes.
			annPanel.scaleAnnotations(tempScale);
			setInfoDisplayText("Created DOM!");
			xml += "</Page>";
			return xml;
		} catch (Exception e) {
			System.out.println("Error trying to create a document: " + e);
			e.printStackTrace();
			annPanel.scaleAnnotations(tempScale);
		}
		System.out.println("Wasn't able to create the document fragment for the page! Returning null...");
		return null;
	}

	/**
	 * Builds the same Bubble layout that getPageXMLString writes, but as DOM elements appended to
	 * a fragment of doc, in vector order. Callers must already have scaled the annotations to
	 * 100%. Unlike the text form it writes the outline attributes whenever font information
	 * exists, using "false" and "0" when there is no outline, and it leaves the escaping of
	 * attribute values and text to whatever serializes the document.
	 */
	DocumentFragment createDomFromAnnotationsVector(Document doc, Vector annotations) throws Exception {

		DocumentFragment frag = doc.createDocumentFragment();

		if (annotations == null) {
			System.out.println("There are no annotations on this page!");
			return null;
		}

		for (int i = 0; i < annotations.size(); i++) {

			Annotation note = ((Annotation) annotations.elementAt(i));
			Element bubble = doc.createElement("Bubble");
			bubble.setAttribute("Number", ""+i);
			if (note.getBubbleID() != -1)
				bubble.setAttribute("BubbleID", note.getBubbleID()+"");

			if (note.getUserFontFamily() != null) {

				Element fontInfo = doc.createElement("FontInformation");
				fontInfo.setAttribute("FontFamily", note.getUserFontFamily());

				fontInfo.setAttribute("FontSize", note.getUserFontSize() + "");
				fontInfo.setAttribute("isBold", (note.getUserFontBold()) ? "true" : "false");
				fontInfo.setAttribute("isItalic", (note.getUserFontItalic()) ? "true" : "false");

				if (note.getUserLineHeightSet()) {
					fontInfo.setAttribute("extraLineHeight", note.getExtraLineHeight() + "");
				}

				// Handle outlines
				fontInfo.setAttribute("outline", (note.getUserFontOutline() ? "true" : "false"));
				fontInfo.setAttribute("outlineSize", note.getUserFontOutlineSize() + "");
				fontInfo.setAttribute("outlineColor", 
					(note.getUserFontOutlineColor() == null 
					? "0" 
					:note.getUserFontOutlineColor().getAttributeText()) + "");

				bubble.appendChild(fontInfo);
			}

			if (note.getUserSetColors()) {
				Element colorInfo = doc.createElement("ColorInformation");
				colorInfo.setAttribute("bgColor", note.getBackgroundColor().getAttributeText() + "");

				colorInfo.setAttribute("fgColor", note.getOutlineColor().getAttributeText() + "");

				colorInfo.setAttribute("textColor", note.getTextColor().getAttributeText() + "");

				colorInfo.setAttribute("opacity", note.getAlphaComposite().getAlpha() + "");
				bubble.appendChild(colorInfo);

			}

			// Don't save out the filter list if there are no filters applied...
			if (note.getFilterList() != null && note.getFilterList().size() > 0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); // Save the applied Filters
				XMLEncoder enc = new XMLEncoder(baos);
				// Copied into a Vector so the encoder writes a Vector, the only type the loader
				// accepts.
				Vector temp = new Vector(note.getFilterList().size());
				for (int fl = 0; fl < note.getFilterList().size(); fl++)
					temp.add(fl, note.getFilterList().elementAt(fl));

				enc.writeObject(temp);

				enc.close();
				// XMLEncoder writes its bytes as UTF-8, and the bytes are turned into text with
				// the configured encoding before being parsed from a StringReader.
				String filterXML = new String(baos.toByteArray(), props.getProperty("xmlFile.encoding", "utf8"));

				// Convert the filter list to a DocumentFragment to import into a document object
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document filterDoc = db.parse(new InputSource(new StringReader(filterXML)));
					Element filterList = doc.createElement("FilterList");
					// The first child of the parsed document is the java element, because the XML
					// declaration is not a node; it is imported deeply into doc, since a node
					// cannot be appended to a different document.
					Node firstChild = filterDoc.getFirstChild();
					firstChild = doc.importNode(firstChild, true);
					filterList.appendChild(firstChild);
					bubble.appendChild(filterList);

				} catch (Exception e) {
					// If the encoder's output does not parse, the bubble is saved without its
					// FilterList.
					System.err.println("Exception trying to parse text for filter list XML: " + e);
					e.printStackTrace();
				}

			}
			
			if (note.getOriginalShape() instanceof java.awt.geom.Rectangle2D.Double) {
				bubble.setAttribute("Type", "Rectangle");
				Element point = doc.createElement("Point");
				java.awt.geom.Rectangle2D.Double rect = (java.awt.geom.Rectangle2D.Double) note.getOriginalShape();
				point.setAttribute("X", "" + (int) rect.getX());
				point.setAttribute("Y", "" + (int) rect.getY());
				bubble.appendChild(point);
				point = doc.createElement("Point");
				point.setAttribute("X", "" + (int) (rect.getX() + rect.getWidth()));
				point.setAttribute("Y", "" + (int) (rect.getY() + rect.getHeight()));
				bubble.appendChild(point);

			} else if (note.getOriginalShape() instanceof java.awt.geom.Ellipse2D.Double) {
				bubble.setAttribute("Type", "Oval");
				Element point = doc.createElement("Point");
				java.awt.geom.Ellipse2D.Double ellipse = (java.awt.geom.Ellipse2D.Double) note.getOriginalShape();
				point.setAttribute("X", "" + (int) ellipse.getX());
				point.setAttribute("Y", "" + (int) ellipse.getY());
				bubble.appendChild(point);
				point = doc.createElement("Point");
				point.setAttribute("X", "" + (int) (ellipse.getX() + ellipse.getWidth()));
				point.setAttribute("Y", "" + (int) (ellipse.getY() + ellipse.getHeight()));
				bubble.appendChild(point);
			} else if (note.getOriginalShape() instanceof java.awt.geom.GeneralPath) {
				bubble.setAttribute("Type", "Polygon");
				GeneralPath poly = (GeneralPath) note.getOriginalShape();
				PathIterator pi = poly.getPathIterator(null); // Don't need
				// transform
				// only the end point of each segment is written

				double[] arr = new double[6];

				int lastX = -1;
				int lastY = -1;
				while (!pi.isDone()) {
					pi.currentSegment(arr);
					int x = (int) arr[0];
					int y = (int) arr[1];
					if (lastX != x || lastY != y) {
						Element point = doc.createElement("Point");
						point.setAttribute("X", "" + x);
						point.setAttribute("Y", "" + y);
						bubble.appendChild(point);
						lastX = x;
						lastY = y;
					}
					pi.next();
				}

			} else if (note.getOriginalShape() instanceof java.awt.geom.Area) {
				bubble.setAttribute("Type", "Area");
				
				// The DomWriter needs an element to write into
				Element areaElement = doc.createElement("Area");
				// The XStream output is written under this wrapper, so the Area's own element sits
				// one level below Bubble.
				DomWriter dwriter = new DomWriter(areaElement);
				this.xstream.marshal(note.getOriginalShape(), dwriter);
				bubble.appendChild(areaElement);
			}

			if (note.getNumNotes() > 0) {
				bubble.setAttribute("Character", note.getNote(0).getCustomFieldValue("Character"));
			}

			if (note.getRadianRotation() != 0)
				bubble.setAttribute("RadianRotation", note.getRadianRotation() + "");

			// Save vertical justification
			if (note.getVerticalJustification() != Annotation.VERTICAL_CENTER) {
				// Same choice as the text save: a forced start above 0 is written as its number,
				// otherwise top or bottom, and center is omitted.
				if (note.getForcedTextVerticalStartLocation() > 0)
					bubble.setAttribute("VerticalJustification", note.getForcedTextVerticalStartLocation()+"");
				else
					bubble.setAttribute("VerticalJustification", (note.getVerticalJustification() == Annotation.VERTICAL_TOP) ? "top" : "bottom");
			}
			
			// Save horizontal justification
			if (note.getHorizontalJustification() != Annotation.HORIZONTAL_CENTER) {
				bubble.setAttribute("HorizontalJustification", (note.getHorizontalJustification() == Annotation.HORIZONTAL_LEFT) ? "left"
						: "right");
			}

				// Add each translation
				for (int k = 0; k < note.getNumNotes(); k++) {
					Note trans = note.getNote(k);
					Element translation = doc.createElement("Translation");
					String auth = "unknown";
					if (trans.getAnnotator() != null)
						auth = trans.getAnnotator().getID();
					translation.setAttribute("Author", auth);
					if (trans.getCustomFieldValue("Language") != null)
						translation.setAttribute("Language", trans.getCustomFieldValue("Language"));

					if (trans.getTranslationID() != -1)
						translation.setAttribute("TranslationID", trans.getTranslationID()+"");
					
					// The detailed format, which parseDate tries first when the page is read back.
					translation.setAttribute("Created", detailedFormatter.format(trans.getDate()));
					translation.appendChild(doc.createTextNode(trans.getNote()));
					bubble.appendChild(translation);
				}

				frag.appendChild(bubble);
			}
		
		return frag;
	}

	DocumentFragment createDom(Document doc) {
		setInfoDisplayText("Creating DOM for this page...");
		int tempScale = currentImageScale;
		// Shapes must be in page-image pixels while the fragment is built; tempScale is restored
		// after success or failure.
		annPanel.scaleAnnotations(100);

		try {
			Vector annotations;
			annotations = annPanel.getAnnotations();
			if (annotations == null) {
				System.out.println("There are no annotations on this page!");
				return null;
			}
			DocumentFragment frag = createDomFromAnnotationsVector(doc, annotations);
			annPanel.scaleAnnotations(tempScale);
			setInfoDisplayText("Created DOM!");
			return frag;
		} catch (Exception e) {
			System.out.println("Error trying to create a document: " + e);
			e.printStackTrace();
			annPanel.scaleAnnotations(tempScale);
		}
		System.out.println("Wasn't able to create the document fragment for the page! Returning null...");
		return null;

	}

	/*
	 * Creates a DOM fragment for the annotations changed on this page (the
	 * annPanel's changes vector) and clears the change list afterwards.
	 * Returns null if there are no changes.
	 */
	DocumentFragment createDomChanges(Document doc) {
		setInfoDisplayText("Creating DOM changes for this page...");
		int tempScale = currentImageScale;
		// Only the annotations in annPanel's change list are written, scaled to 100% first like
		// the full save.
		annPanel.scaleAnnotations(100);
		try {
			Vector annotations;
			annotations = annPanel.getChanges();
			if (annotations == null || annotations.size() == 0) {
				System.out.println("No changes on this page to send");
				// With nothing to send the zoom is restored before returning null, so the page
				// stays at the user's scale.
				annPanel.scaleAnnotations(tempScale);
				return null;
			}

			DocumentFragment frag = createDomFromAnnotationsVector(doc, annotations);
			annPanel.scaleAnnotations(tempScale);
			setInfoDisplayText("Created DOM for changes!");
			// Changes are cleared only after the fragment is built; when an exception is caught
			// below they remain for a later attempt.
			annPanel.clearChanges();
			return frag;
		} catch (Exception e) {
			System.out.println("Error trying to create a document: " + e);
			e.printStackTrace();
			annPanel.scaleAnnotations(tempScale);
		}
		System.out.println("Wasn't able to create the document fragment for the page! Returning null...");
		return null;
	}

	public void loadImage(String imgName) {
		System.out.println("Loading image: "+imgName);
		System.out.println("imageSource: "+props.getProperty("imageSource"));
		System.out.println("imageFileLocation: "+props.getProperty("imageFileLocation"));
		setInfoDisplayText("Loading image " + imgName);
		// Size and zoom are reset so imageUpdate and scaleImage treat this as a fresh page;
		// pageImage stays null until takePageImage runs for the new image.
		currentFileName = imgName;
		currentImageHeight = -1;
		currentImageWidth = -1;
		currentImageScale = 100;
		pageImage = null;
		// The zoom selector is reset on the event dispatch thread; its action event then reaches
		// actionPerformed, which at 100% brings back pageImage if it is set.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				zoomLevel.setSelectedItem(zoom[3]);
			}
		});
		// The cache key is the configured location followed by the image name; imageSource
		// defaults to http, and imageUpdate builds the key the same way.
		String cacheName = ((props.getProperty("imageSource", "http").equals("http")) 
				? props.getProperty("imageHttpLocation", "http://images.example/images/Gto_01/") + imgName
				: props.getProperty("imageFileLocation", "C:\\") + imgName);
		System.out.println("Checking image cache for \"" + cacheName+"\"");
		// A cache hit needs no progress dialog, and takePageImage still takes the resolution from
		// the cached image.
		if (imageCache.get(cacheName) != null) {
			setInfoDisplayText("Found image " + imgName + " in cache.");
			theBackground = imageCache.get(cacheName);
			takePageImage();
		} else {
			progressLabel.setText("Loading " + imgName);
			// Cleared for this load, so a Cancel from an earlier load cannot stop this one.
			cancelLoad = false;
			if (props.getProperty("imageSource", "http").equals("http")) {
				System.out.println("Loading image via web");
				String fileURL = props.getProperty("imageHttpLocation",
						"http://images.example/images/Gto_01/")
						+ imgName;
				// Check the URL first so the user gets a useful message for missing images
				try {
					System.out.println("Testing the URL...");
					URL testURL = new URL(fileURL);
					HttpURLConnection conn = (HttpURLConnection) testURL.openConnection();
					String message = conn.getResponseMessage();
					int code = conn.getResponseCode();
					System.out.println("Message: "+message+" code: "+code+" for "+testURL);
					// A 404 or 401 is turned into a FileNotFoundException so the catch below shows
					// it; any other response code goes on to load the image.
					if (code == HttpURLConnection.HTTP_NOT_FOUND) {
						conn.disconnect();
						throw new FileNotFoundException("404 Error");
					} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
						conn.disconnect();
						// Install the authenticator so later requests can prompt for credentials
						Authenticator.setDefault(new GMAOAuthenticator(props, thegui));
						throw new FileNotFoundException("401 Error: You are not authorized to load that image");
					}

					
					// Release the test connection before loading the image
					conn.disconnect();
					conn = null;
					testURL = null;
					
					// createImage returns at once and the pixels arrive asynchronously;
					// getHeight(this) starts production and registers this panel, so progress
					// reaches imageUpdate.
					Image newImage = Toolkit.getDefaultToolkit().createImage(new URL(fileURL));
					theBackground = null;
					imageProgress.setValue(0);
					newImage.getHeight(this);
					
					thegui.centerInUs(progressDialog);
					// The modal dialog blocks here until imageUpdate hides it on completion, abort
					// or error, or until Cancel is pressed.
					progressDialog.setVisible(true);
				} catch (java.net.MalformedURLException mue) {
					JOptionPane.showMessageDialog(this, "Error loading image: The URL is not correct" + mue,
							"Error loading Image", JOptionPane.ERROR_MESSAGE);
					System.out.println("Error loading image: The URL is not correct" + mue);
				} catch (FileNotFoundException fnf) {
					JOptionPane.showMessageDialog(this, "Error loading image: File Not Found: " + fnf, "Error loading Image",
							JOptionPane.ERROR_MESSAGE);
					System.out.println("Error loading image: File Not Found: " + fnf);
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(this, "IO Error loading image: " + ioe, "Error loading Image",
							JOptionPane.ERROR_MESSAGE);
					System.out.println("IO Error loading image: " + ioe);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, "Exception loading image: " + e, "Error loading Image",
							JOptionPane.ERROR_MESSAGE);
					System.out.println("Erorr loading http image (" + fileURL + ")" + e);
				}

			} else if (props.getProperty("imageSource", "file").equals("file")) {
				String fileURL = props.getProperty("imageFileLocation", "C:") + imgName;
				System.out.println("Loading from file: " + fileURL);
				try {
					// Handle file loading requests when we're presented as a
					// JNLP App
					if (props.getProperty("IsJNLPApplication", "false").equals("true")) {
						ClipboardService cs = null;
						cs = (ClipboardService) ServiceManager.lookup("javax.jnlp.ClipboardService");
						if (cs != null) {
							java.awt.datatransfer.StringSelection ss = new java.awt.datatransfer.StringSelection(imgName);
							cs.setContents(ss);
							JOptionPane.showMessageDialog(this,
									"You must select the image file to load.\n" + "Please load " + imgName + ".\n"
											+ "You may use \"Paste\" to paste that file name.", "Confirm Image File",
									JOptionPane.INFORMATION_MESSAGE);
						}
						FileOpenService fos = (FileOpenService) ServiceManager.lookup("javax.jnlp.FileOpenService");
						String[] types = { "jpg", "gif" };
						FileContents fc = fos.openFileDialog(props.getProperty("imageFileLocation"), types);
						if (fc != null) {
							// The buffer grows past its initial 500K as needed; the file is copied
							// across in chunks of up to 10K until read returns -1.
							ByteArrayOutputStream baos = new ByteArrayOutputStream(500 * 1024); // 500K buffer
							InputStream fcIn = fc.getInputStream();
							byte buf[] = new byte[10 * 1024]; // 10K buffer
							boolean done = false;
							while (!done) {
								int read = fcIn.read(buf);
								if (read == -1)
									done = true;
								else
									baos.write(buf, 0, read);
							}
							fcIn.close();
							theBackground = new ImageIcon(baos.toByteArray());
							takePageImage();
							imageCache.put(cacheName, theBackground);
							baos.close();
							baos = null;
							buf = null;
						} else {
							System.out.println("User cancelled JNLP image load request.");
						}
						return;
					}
					// Otherwise, follow the normal codepath
					File testExistence = new File(fileURL);
					if (testExistence.exists()) {
						// ImageIcon loads a file image to completion before returning, so
						// takePageImage can read its size right away.
						theBackground = new ImageIcon(fileURL);
						takePageImage();
						setInfoDisplayText("Loaded file: " + fileURL);
						System.out.println("Putting " + fileURL + " into cache as " + cacheName);
						imageCache.put(cacheName, theBackground);
						System.out.println("Put " + fileURL + " into cache as " + cacheName);
					} else {
						JOptionPane.showMessageDialog(this, "File not found: " + fileURL, "Error loading Image",
								JOptionPane.ERROR_MESSAGE);
						System.out.println("Error loading image: File Not Found: " + fileURL);
					}
				} catch (Exception e) {
					System.out.println("Erorr loading file image (" + fileURL + ")" + e);
					setInfoDisplayText("Error loading image file: " + e);
				}
			} else {
				// Any imageSource other than http or file is only reported; no image is loaded and
				// theBackground stays null.
				System.out.println("I don't know how to get files using method: " + props.getProperty("imageSource"));
				setInfoDisplayText("I don't know how to get files using method: " + props.getProperty("imageSource"));
			}
		}
	}

	/*
	 * theBackground, loaded whole, is the page's own image: its size is the
	 * page's resolution.
	 */
	void takePageImage() {
		// Called only when theBackground holds the page image at full size: from a cache hit, a
		// file or JNLP load, or imageUpdate at 100%. The image's size replaces any resolution read
		// from the page XML and is also passed to the XML panel.
		pageImage = theBackground;
		currentImageHeight = theBackground.getImage().getHeight(this);
		currentImageWidth = theBackground.getImage().getWidth(this);
		annotationResolutionX = currentImageWidth;
		annotationResolutionY = currentImageHeight;
		thegui.getXMLPanel().addResolutionToPage(currentImageWidth, currentImageHeight);
	}

	/*
	 * ImageObserver callback, called as an asynchronously loaded image makes
	 * progress. Updates the progress display and, once the whole image is
	 * loaded, caches it and sets it as the background.
	 * 
	 * @see java.awt.image.ImageObserver#imageUpdate(java.awt.Image, int, int,
	 *      int, int, int)
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		if (cancelLoad) {
			// Returning false tells the image producer that no more updates are wanted, and
			// clearing the flag lets the next load start clean.
			cancelLoad = false;
			return false;
		}
		if ((infoflags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS) {
			setInfoDisplayText("Finished loading " + currentFileName);
		}
		if ((infoflags & ImageObserver.ABORT) == ImageObserver.ABORT) {
			setInfoDisplayText("Aborted image loading for some reason.");
		}
		if ((infoflags & ImageObserver.ERROR) == ImageObserver.ERROR) {
			setInfoDisplayText("Image loading errored for some reason.");
		}
		// After an abort or error nothing more arrives for this image, so the dialog is hidden on
		// the event dispatch thread to release loadImage, and theBackground stays null.
		if ((infoflags & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0) {
			// Nothing more comes for this image: let the user go on
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progressDialog.setVisible(false);
				}
			});
			return false;
		}
		if ((infoflags & ImageObserver.FRAMEBITS) == ImageObserver.FRAMEBITS) {
			setInfoDisplayText("We finished loading one frame of the image.");
		}
		if ((infoflags & ImageObserver.WIDTH) == ImageObserver.WIDTH) {
			setInfoDisplayText("We have access to the width: " + width);
			// Recorded as soon as the producer reports them; scaleImage is waiting on these
			// values.
			currentImageWidth = width;
		}
		if ((infoflags & ImageObserver.HEIGHT) == ImageObserver.HEIGHT) {
			setInfoDisplayText("We have access to the height: " + height);
			currentImageHeight = height;
		}
		if ((infoflags & ImageObserver.SOMEBITS) == ImageObserver.SOMEBITS) {
			// y is the top row of the pixels just delivered, so with a height of 800, rows
			// arriving at y = 400 show 50%.
			setInfoDisplayText("Loaded " + (100 * y / currentImageHeight) + "% of " + currentFileName);
			imageProgress.setValue(100 * y / currentImageHeight);
		}
		if ((infoflags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS) {
			imageProgress.setValue(100);
			// scaleImage's scaled copies also finish here; only at 100% is the result the page's
			// own image, so only then is it cached and made pageImage, while at other zooms it
			// only becomes the shown background.
			theBackground = new ImageIcon(img);
			if (currentImageScale == 100) {
				String cacheName = ((props.getProperty("imageSource", "http").equals("http")) 
						? props.getProperty("imageHttpLocation", "http://images.example/images/Gto_01/") + currentFileName
						: props.getProperty("imageFileLocation", "C:\\") + currentFileName);
				System.out.println("Putting image into cache as " + cacheName);
				imageCache.put(cacheName, theBackground);
				System.out.println("Put image into cache as " + cacheName);
				takePageImage();
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progressDialog.setVisible(false);
				}
			});
			annPanel.setBackgroundImageOnly(theBackground);
			// false means the image is complete and no more callbacks are needed.
			return false;
		}
		// Returning true asks the producer to keep sending updates.
		return true; // keep going!
	}

	/**
	 * Output height is the page image height plus the caption strip plus the summed heights of the
	 * translator notes: for a 1000 by 1500 image, a caption of 15 and notes of 40 and 60 it is
	 * 1000 by 1615, with the caption at rows 1500 to 1514 and notes from row 1515.
	 */
	public Image getMangaImage(String pageInfo) {

		boolean exportTranslationNotes = "true".equals(props.getProperty("translatorNote.add", "true"));
		int x = annPanel.getImageWidth();

		int vanityHeight = 15;
		// The notes are always collected and measured, but their heights count toward the image
		// only when translatorNote.add is true.
		java.util.Vector transNotes = getTranslatorNotes();
		int transNotesY = 0;

		if (exportTranslationNotes) {
			for (int i = 0; i < transNotes.size(); i++) {
				transNotesY += ((TranslatorNoteInstance) transNotes.elementAt(i)).getHeight();
			}
		}
		try {
			// A non-numeric vanityString.height is ignored and the default 15 stays.
			vanityHeight = Integer.parseInt(props.getProperty("vanityString.height", "15"));
		} catch (NumberFormatException nex) {
		}
		try {
			int regularImageY = annPanel.getImageHeight() + vanityHeight;
			int y = regularImageY + transNotesY;
			BufferedImage bi = null;

			// A gif encoder gets an indexed image; jpeg and any other setting get the same ARGB
			// type.
			if (props.getProperty("imageEncoder", "JPEG").toLowerCase().equals("gif")) {
				bi = new BufferedImage(x, y, BufferedImage.TYPE_BYTE_INDEXED);
			} else if (props.getProperty("imageEncoder", "JPEG").toLowerCase().equals("jpeg")) {
				bi = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
			} else {
				bi = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
			}
			java.awt.Graphics g = bi.getGraphics();
			// The page and its bubbles are painted first, at the top of the image.
			annPanel.paintPage(g);

			// Colors come from the properties as packed RGB integers; a non-numeric value throws
			// NumberFormatException, which this method does not catch.
			g.setColor(new Color(Integer.parseInt(props.getProperty("vanityString.bgColor", "0"))));
			g.fillRect(0, annPanel.getImageHeight(), annPanel.getImageWidth(), vanityHeight);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

			g.setColor(new Color(Integer.parseInt(props.getProperty("vanityString.fgColor", "2147483647"))));
			g.setFont(new Font(props.getProperty("vanityString.font", "Default"),
					com.PelneBex.GMAO.FontSelector.getFontStyleConstant(
							props.getProperty("vanityString.bold", "true").equals("true"),
							props.getProperty("vanityString.italic", "false").equals("true")),
					Integer.parseInt(props.getProperty("vanityString.size", "12"))));
			// The baseline sits one pixel below the ascent, so the caption's top lines up with the
			// top of the strip; the text is the given page info, the vanityString property and
			// today's date.
			int fontAscent = g.getFontMetrics().getAscent() + 1;
			if (vanityHeight > 0) {
				g.drawString(pageInfo + " " + props.getProperty("vanityString", "") + " " + dateFormatter.format(new Date()), 0,
						annPanel.getImageHeight() + fontAscent);
			}

			// Without translator notes the image was sized without them, so it is complete here.
			if (!exportTranslationNotes) {
				// just clean up and return image
				g.dispose();
				return bi;
			}
			// Render translation information
			g.setColor(new Color(Integer.parseInt(props.getProperty("translatorNote.bgColor", "0"))));
			g.fillRect(0, regularImageY, annPanel.getImageWidth(), transNotesY);
			// startOffset moves down by each note's measured height, so each note starts where the
			// one before ended.
			int startOffset = 0;
			for (int i = 0; i < transNotes.size(); i++) {
				TranslatorNoteInstance tni = (TranslatorNoteInstance) transNotes.get(i);
				g.setFont(tni.getFont());
				String text = tni.getNumber() + " " + tni.getNote();
				AttributedString astring = new AttributedString(text);
				astring.addAttributes(tni.getFont().getAttributes(), 0, text.length());
				astring.addAttribute(TextAttribute.BACKGROUND, new Color(Integer.parseInt(props.getProperty(
						"translatorNote.bgColor", "0"))));
				astring.addAttribute(TextAttribute.FOREGROUND, new Color(Integer.parseInt(props.getProperty(
						"translatorNote.fgColor", "2147483647"))));
				AttributedCharacterIterator styledText = astring.getIterator();
				float peny = regularImageY + startOffset;
				FontRenderContext frc = g2d.getFontRenderContext();
				LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, frc);
				// Lines wrap 5 pixels short of the image width, the same width getTranslatorNotes
				// measured with, so the drawn height matches the measured one.
				float wrappingWidth = x - 5;
				while (measurer.getPosition() < text.length()) {
					TextLayout layout = measurer.nextLayout(wrappingWidth);
					peny += layout.getAscent();
					// Right-to-left lines are pushed to the right edge of the wrapping width;
					// left-to-right lines start at x = 0.
					float dx = layout.isLeftToRight() ? 0 : (wrappingWidth - layout.getAdvance());
					layout.draw(g2d, dx, peny);
					peny += layout.getDescent() + layout.getLeading();
				}

				startOffset += tni.getHeight();
			}

			g.dispose();
			return bi;
		} catch (java.lang.OutOfMemoryError mem) {
			System.out.println("Out of memory: " + mem);
			JOptionPane.showMessageDialog(thegui, "Ran out of memory while saving image.  Sorry.", "Out of Memory Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	public Vector getTranslatorNotes() {
		// Setup vector for putting in notes
		Vector annotation = annPanel.getAnnotations();
		Vector translatorInfo = new Vector();
		// The pattern comes from translatorNote.re and is applied with find, so a match anywhere
		// in a note's text counts.
		Pattern p = Pattern.compile(props.getProperty("translatorNote.re", "\\[Trans\\. Note\\]"));
		System.out.println("Using translatorNote.re: " + props.getProperty("translatorNote.re", "^\\s*\\[Trans\\. Note\\].*"));
		// Only notes whose Language field equals display.AnnotationLanguage are checked.
		String language = props.getProperty("display.AnnotationLanguage", "English");
		int tNoteNumber = 1;
		Font tNoteFont = new Font(props.getProperty("translatorNote.font", "SansSerif"),
				com.PelneBex.GMAO.FontSelector.getFontStyleConstant(
						props.getProperty("translatorNote.bold", "false").equals("true"),
						props.getProperty("translatorNote.italic", "false").equals("true")),

				Integer.parseInt(props.getProperty("translatorNote.size", "14")));

		for (int i = 0; i < annotation.size(); i++) {
			Vector daNotes = ((Annotation) annotation.elementAt(i)).getNotes();
			for (int j = 0; j < daNotes.size(); j++) {
				if (language.equals(((Note) daNotes.elementAt(j)).getCustomFieldValue("Language"))) {
					// Only if the user has specified to see this language
					Matcher m = p.matcher(((Note) daNotes.elementAt(j)).getNote());
					if (m.find()) {
						// We have a translator note
						translatorInfo.add(new TranslatorNoteInstance(((Note) daNotes.elementAt(j)).getAnnotator().getID() + " "
								+ ((Note) daNotes.elementAt(j)).getNote(), tNoteNumber++, i + 1));
						System.out.println("Got a match for a translator note: " + ((Note) daNotes.elementAt(j)).getNote());
					}
				}
			}
		}
		// Measure the height each translator note needs when wrapped to the image width
		int ourWidth = annPanel.getImageWidth();
		BufferedImage bi = null;
		if (props.getProperty("imageEncoder", "JPEG").toLowerCase().equals("gif")) {
			bi = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_INDEXED);
		} else if (props.getProperty("imageEncoder", "JPEG").toLowerCase().equals("jpeg")) {
			bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		} else {
			bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		}
		Graphics graphics = bi.getGraphics();

		graphics.setFont(tNoteFont);
		for (int i = 0; i < translatorInfo.size(); i++) {
			((TranslatorNoteInstance) translatorInfo.elementAt(i)).setFont(tNoteFont);
			TranslatorNoteInstance tni = (TranslatorNoteInstance) translatorInfo.elementAt(i);
			String text = tni.getNumber() + " " + tni.getNote();
			AttributedString astring = new AttributedString(text);
			astring.addAttributes(tNoteFont.getAttributes(), 0, text.length());
			AttributedCharacterIterator styledText = astring.getIterator();
			int peny = 0;
			Graphics2D g2d = (Graphics2D) graphics;
			FontRenderContext frc = g2d.getFontRenderContext();
			LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, frc);
			// Same wrapping width as in getMangaImage, so the line breaks come out the same.
			float wrappingWidth = ourWidth - 5;
			int lastLayoutHeight = 0;
			while (measurer.getPosition() < text.length()) {
				TextLayout layout = measurer.nextLayout(wrappingWidth);
				peny += layout.getAscent();
				peny += layout.getDescent() + layout.getLeading();
				lastLayoutHeight = (int) layout.getDescent(); // save off
				// descender
				// height from
				// last layout
			}
			// The height is the sum of ascent, descent and leading over all lines, plus the last
			// line's descent again and 1: two lines with ascent 12, descent 4 and leading 2 give
			// 36 + 4 + 1 = 41.
			peny += (lastLayoutHeight) + 1;
			((TranslatorNoteInstance) translatorInfo.elementAt(i)).setHeight(peny);
		}
		graphics.dispose();
		graphics = null;
		bi = null;
		return translatorInfo;
	}
	
	/*
	 * Utility method for getting the location of a component in our Container's BorderLayout
	 */
	public static String getComponentPlacement(Component comp) {
		String location = "unknown";
		Container cont = comp.getParent();
		// No parent or a layout other than BorderLayout gives "unknown".
		if (cont == null)
			return location;
		LayoutManager lm = cont.getLayout();
		if (! (lm instanceof BorderLayout))
			return location;

		try {
			// Look up each region through BorderLayout's private getChild method
			BorderLayout blm = (BorderLayout) lm;
			Component tmpcomp;
			Method method;
			// BorderLayout's region lookup is not public, so it is reached through reflection; any
			// exception from the lookup or the invocation leaves "unknown". Regions are tried
			// north, west, center, east, then south, and the first match wins.
			method = BorderLayout.class.getDeclaredMethod("getChild", new Class[]{String.class, boolean.class});
			method.setAccessible(true);

			tmpcomp = (Component) method.invoke(blm, new Object[]{BorderLayout.NORTH, Boolean.TRUE});
			if (tmpcomp == comp)
				location = BorderLayout.NORTH;
			else {
				tmpcomp = (Component) method.invoke(blm, new Object[]{BorderLayout.WEST, Boolean.TRUE});
				if (tmpcomp == comp)
					location = BorderLayout.WEST;
				else {
					tmpcomp = (Component) method.invoke(blm, new Object[]{BorderLayout.CENTER, Boolean.TRUE});
					if (tmpcomp == comp)
						location = BorderLayout.CENTER;
					else {
						tmpcomp = (Component) method.invoke(blm, new Object[]{BorderLayout.EAST, Boolean.TRUE});
						if (tmpcomp == comp)
							location = BorderLayout.EAST;
						else {
							tmpcomp = (Component) method.invoke(blm, new Object[]{BorderLayout.SOUTH, Boolean.TRUE});
							if (tmpcomp == comp)
								location = BorderLayout.SOUTH;
						}
					}
				}
			}
		} catch (Exception e) {
			// We couldn't figure out where it was...
		}
		return location;
	}
	
	
	public void saveToolbarLocation() {
		System.out.println("Our layout says: "+getLayout().toString());
		Object parent = toolBar.getParent();
		System.out.println("JToolBar parent: "+parent);
		// When the toolbar is docked in this panel its region is saved; otherwise, for example
		// while it floats in its own window, NORTH is saved. buildUI reads this key, and any value
		// it does not know, such as "unknown", means north.
		if (parent instanceof AnnotatePanel) {
			String position = getComponentPlacement(toolBar);
			System.out.println("toolBar is docked in the: " + position);
			props.setProperty("GMAO.toolBar.location", position);
		} else {
			props.setProperty("GMAO.toolBar.location", BorderLayout.NORTH);
		}
	}
	

	public void buildUI(java.awt.Container container, ImageIcon background, Properties props) {
		setBackground(Color.white);
		toolBar = buildToolBar();

		// The container's layout is replaced, so anything that relied on its earlier layout must
		// be re-added.
		container.setLayout(new BorderLayout());
		String location = props.getProperty("GMAO.toolBar.location", BorderLayout.NORTH);
		if (BorderLayout.SOUTH.equals(location)) {
			container.add(toolBar, BorderLayout.SOUTH);
		} else if (BorderLayout.EAST.equals(location)) {
			// Toolbars docked east or west are switched to vertical so they run down the side.
			toolBar.setOrientation(SwingConstants.VERTICAL);
			container.add(toolBar, BorderLayout.EAST);
		} else if (BorderLayout.WEST.equals(location)) {
			toolBar.setOrientation(SwingConstants.VERTICAL);
			container.add(toolBar, BorderLayout.WEST);
		} else {	// Assume NORTH (or default if invalid input/improper configuration file)
			container.add(toolBar, BorderLayout.NORTH);
		}
		// The constructor passes a null background; the page image is supplied later through
		// displayNewPage.
		annPanel = new AnnotatorPanel(props, background, thegui, this);
		scrollPane = new JScrollPane(annPanel);
		container.add(scrollPane, BorderLayout.CENTER);
		infoDisplay = new JLabel("Setting up GUI...");
		// The status label goes into the main window's content pane, not this panel, and since the
		// field is static each new panel replaces the label that static calls update.
		thegui.getContentPane().add(infoDisplay, BorderLayout.SOUTH);
	}

	public void setAnnInfoPanel(AnnotationInformationPanel naip) {
		// Links both ways: annPanel shows selections in the info panel, and the info panel reports
		// note edits back to annPanel.
		annInfoPanel = naip;
		annPanel.setAnnInfoPanel(naip);
		naip.setNoteChangeListener(annPanel);
	}

	/**
	 * Field initializers run before the constructor body, so this panel already exists when
	 * buildToolBar adds it.
	 */
	ColorInfoPanel colorInfoPanel = new ColorInfoPanel();

	ColorInfoPanel getColorInfoPanel() {
		return colorInfoPanel;
	}

	public JToolBar buildToolBar() {
		JToolBar bar = new JToolBar(SwingConstants.HORIZONTAL);
		JButton generalPath = null;
		JButton rectangle = null;
		JButton oval = null;
		JButton erase = null;
		JButton move = null;
		JButton eyedropper = null;
		JButton autoPoly = null;
		// The toggle's label follows drawAnnotationOutlines and also serves as its action command.
		String bubbleState = (props.getProperty("drawAnnotationOutlines", "true").equals("true") ? "Hide Bubbles"
				: "Show Bubbles");

		// Applet mode loads icons from the codebase URL; a malformed codebase leaves the buttons
		// unassigned, and the code after this branch needs them all to exist.
		if (props.getProperty("applet") != null && props.getProperty("applet").equals("true")) {
			try {
				generalPath = new JButton("polygon", new ImageIcon(new URL(props.getProperty("codebase") + "polygonDefault.jpg")));
				generalPath.setPressedIcon(new ImageIcon(new URL(props.getProperty("codebase") + "polygonSelected.jpg")));

				rectangle = new JButton("rectangle", new ImageIcon(
						new URL(props.getProperty("codebase") + "rectangleDefault.jpg")));
				rectangle.setPressedIcon(new ImageIcon(new URL(props.getProperty("codebase") + "rectangleSelected.jpg")));

				oval = new JButton("oval", new ImageIcon(new URL(props.getProperty("codebase") + "ellipseDefault.jpg")));
				oval.setPressedIcon(new ImageIcon(new URL(props.getProperty("codebase") + "ellipseSelected.jpg")));
				erase = new JButton("erase", new ImageIcon(new URL(props.getProperty("codebase") + "erase.gif")));
				move = new JButton("move", new ImageIcon(new URL(props.getProperty("codebase") + "hand_icon.gif")));
				eyedropper = new JButton("eyedropper", new ImageIcon(new URL(props.getProperty("codebase") + "eyedropper_icon.png")));
				autoPoly = new JButton("autoPoly", new ImageIcon(new URL(props.getProperty("codebase") + "magic-wand.gif")));
			} catch (java.net.MalformedURLException ex) {
				System.out.println("Error trying to load icons for JToolBar images: Invalid URLs used: "
						+ props.getProperty("codebase") + "IMGFILE.EXT :" + ex);
			}

		} else {
			// Otherwise the icons are read from the images folder on the class path.
			ClassLoader cl = getClass().getClassLoader();
			System.out.println("Loading toolbar images from JAR..." + cl);
			URL rUrl = cl.getResource("images/polygonDefault.jpg");
			ImageIcon tIcon = new ImageIcon(rUrl, "Polygon button");
			generalPath = new JButton("polygon", tIcon);
			generalPath.setPressedIcon(new javax.swing.ImageIcon(cl.getResource("images/polygonSelected.jpg")));
			rectangle = new JButton("rectangle", new javax.swing.ImageIcon(cl.getResource("images/rectangleDefault.jpg"), "Rectangle Button"));
			rectangle.setPressedIcon(new javax.swing.ImageIcon(cl.getResource("images/rectangleSelected.jpg")));

			oval = new JButton("oval", new javax.swing.ImageIcon(cl.getResource("images/ellipseDefault.jpg"), "Ellipse Button"));
			oval.setPressedIcon(new javax.swing.ImageIcon(cl.getResource("images/ellipseSelected.jpg")));

			erase = new JButton("erase", new javax.swing.ImageIcon(cl.getResource("images/erase.gif"), "Erase Bubble Button"));
			erase.setPressedIcon(new javax.swing.ImageIcon(cl.getResource("images/eraseSelected.gif")));
			erase.setSelectedIcon(erase.getPressedIcon());

			move = new JButton("move", new javax.swing.ImageIcon(cl.getResource("images/hand_icon.gif"), "Move Bubble Button"));
			move.setPressedIcon(new javax.swing.ImageIcon(cl.getResource("images/hand_iconSelected.gif")));
			move.setSelectedIcon(move.getPressedIcon());

			eyedropper = new JButton("eyedropper", new javax.swing.ImageIcon(cl
					.getResource("images/eyedropper_icon.png"), "Color Chooser Button"));
			eyedropper.setPressedIcon(new javax.swing.ImageIcon(cl.getResource("images/eyedropper_iconSelected.png")));
			eyedropper.setSelectedIcon(eyedropper.getPressedIcon());
			autoPoly = new JButton("autoPoly", new javax.swing.ImageIcon(cl
					.getResource("images/magic-wand.gif"), "Magic Bubble Button"));

		}
		// Polygon shows as the selected tool at start; each button's action command is its label,
		// which actionPerformed matches.
		generalPath.setSelectedIcon(generalPath.getPressedIcon());
		generalPath.setSelected(true);
		generalPath.addActionListener(this);
		generalPath
				.setToolTipText("<HTML>Draw a general polygon.<br>Click once to start drawing.<br>Each succesive click adds a new point.<br>Double click to close off the polygon.<br>Pressing delete or backspace will delete the last point placed.</HTML>");
		rectangle.setSelectedIcon(rectangle.getPressedIcon());
		rectangle.addActionListener(this);
		rectangle
				.setToolTipText("<HTML>Draw a rectangular annotation.  Click once to start drawing<br>Click again to finish drawing</HTML>");
		oval.setSelectedIcon(oval.getPressedIcon());
		oval.addActionListener(this);
		oval.setToolTipText("<HTML>Draw a circular annotation.  Click once to start drawing<br>Click again to finish drawing</HTML>");

		bubbleToggle = new JButton(bubbleState);
		bubbleToggle.addActionListener(this);
		bubbleToggle.setToolTipText("<HTML>Toggles visibility of annotations on and off.</HTML>");
		bubbleToggle.setMnemonic('B');

		// These adds fix the indices setToolbarButton uses: 0 polygon, 1 rectangle, 2 oval, 3
		// bubble toggle, 4 erase, 5 move, 6 eyedropper, 7 autoPoly, and the color panel last.
		bar.add(generalPath);
		bar.add(rectangle);
		bar.add(oval);
		bar.add(bubbleToggle);
		erase.addActionListener(this);
		erase.setToolTipText("<HTML>Click on a bubble to delete it.</HTML>");
		bar.add(erase);
		move.addActionListener(this);
		move
				.setToolTipText("<HTML>Click once on a bubble to start moving it.<br>Move the red outline to the new position.<br>Click once again to stop moving.</HTML>");
		bar.add(move);
		eyedropper.addActionListener(this);
		eyedropper
				.setToolTipText("<HTML>Select a color from the screen (only within GMAO though.)</HTML>");
		bar.add(eyedropper);
		autoPoly.addActionListener(this);
		autoPoly
				.setToolTipText("<HTML>Try to automatically create a polygon. <br> To use it, click inside a bubble near the left edge of the bubble.<br> You will see the bubble being drawn.  <br> If the polygon tool gets stuck, you will be asked to click <br> somewhere to continue from.  Click close to the bubble wall <br> or you will have a lot of points while <br> the algorithm searches for the wall. <br> Click this box again to bring up the control box. <br>  Increase the strong threshold if your bubbles are too sensitive to dirt and color changes.</HTML>");
		bar.add(autoPoly);

		bar.add(colorInfoPanel);
		colorInfoPanel
				.setToolTipText("<HTML>Click either the foreground or background boxes to set which gets colors from the eyedropper.<P>Click in any other area to reset to black and white or toggle black and white.</HTML>");
		return bar;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		String command = e.getActionCommand();
		// The tool buttons and the bubble toggle all go to setToolbarButton, which tells the two
		// kinds apart by command.
		if (command.equals("polygon") || command.equals("oval") || command.equals("rectangle") || command.equals("erase")
				|| command.equals("Hide Bubbles") || command.equals("Show Bubbles") || command.equals("move")
				|| command.equals("eyedropper") || command.equals("autoPoly")) {
			setToolbarButton(command);
		} else if (command.equals("Cancel")) {
			// Hiding the modal dialog releases loadImage, and the flag makes the next imageUpdate
			// stop the load.
			progressDialog.setVisible(false);
			cancelLoad = true;
		} else if (command.equals("comboBoxChanged")) {
			try {
				String selection = ((String) zoomLevel.getSelectedItem());
				if (selection.equals("Fit Window")) {
					System.out.println("Scaling to fit window...");
					int pWidth = scrollPane.getViewport().getExtentSize().width;
					int pHeight = scrollPane.getViewport().getExtentSize().height;
					int imgWidth = pageImage.getIconWidth();
					int imgHeight = pageImage.getIconHeight();
					// The zoom is the smaller of the width and height ratios, in whole percent: an
					// 800 by 600 viewport with a 1000 by 1500 image gives 80 and 40, so 40.
					int wScale = (pWidth * 100) / imgWidth;
					int hScale = (pHeight * 100) / imgHeight;
					System.out.println("wScale: " + wScale + " hScale: " + hScale);
					currentImageScale = wScale < hScale ? wScale : hScale;
				} else {
					// Strip a trailing % if present
					if (selection.length() > 0) {
						String num = "";
						if (selection.charAt(selection.length() - 1) == '%')
							num = selection.substring(0, selection.length() - 1);
						else
							num = selection;
						currentImageScale = Integer.parseInt(num);
					}
				}
			} catch (NumberFormatException ex) {
				System.out.println("The combo box isn't a number: " + zoomLevel.getSelectedItem() + ": " + ex);
				currentImageScale = 100;
			}
			// Do the scaling of the image and tell the Annotations to scale
			// also; 100% brings back the page's own image.
			scaleImage();
		}
	}

	void scaleImage() {
		// Nothing happens until a page image exists and a file name is set.
		if (pageImage != null && !currentFileName.equals("")) {
			if (currentImageScale == 100) {
				// The page's own image needs no scaling
				theBackground = pageImage;
				annPanel.setBackgroundImageOnly(theBackground);
				annPanel.scaleAnnotations(100);
				return;
			}
			// Wait for the image to load
			while (currentImageHeight == -1 || currentImageWidth == -1) {
				try {
					setInfoDisplayText("Sleeping while image is loading...");
					Thread.sleep(1000);
				} catch (Exception e) {
				} // do nothing
			}
			// The scale image button was pressed; the cache may no longer hold the page
			Image realImage = pageImage.getImage();
			if (realImage != null) {
				setInfoDisplayText("Scaling image to " + currentImageScale);
				currentImageWidth = realImage.getWidth(this);
				currentImageHeight = realImage.getHeight(this);
				// Integer arithmetic: 1000 by 1500 at 75% gives 750 by 1125.
				int newWidth = (currentImageWidth * currentImageScale) / 100;
				int newHeight = (currentImageHeight * currentImageScale) / 100;
				Image scaledImage = realImage.getScaledInstance(newWidth, newHeight, Image.SCALE_DEFAULT);
				// The scaled copy is delivered to imageUpdate, which makes it the background
				// without caching it; the annotations are scaled at once to match.
				scaledImage.getHeight(this); // We're waiting for the image.
				annPanel.scaleAnnotations(currentImageScale);
			} else {
				setInfoDisplayText("Error retrieving real image to scale!!");
				System.out.println("There was no real image in the iamgeCache to use to scale from!!");
			}
		}

	}

	public void scaleAnnotations(int scale) {
		annPanel.scaleAnnotations(scale);
	}

	/*
	 * Toggles the bubble outlines to hidden or visible If the annotations are
	 * visible (the button text is "Hide Bubbles"), shape outlines are set to
	 * false Otherwise, shape outlines are set to true
	 */
	public void toggleBubbleVisibility() {
		if (bubbleToggle.getText().equals("Hide Bubbles")) {
			props.setProperty("drawAnnotationOutlines", "false");
			bubbleToggle.setText("Show Bubbles");
		} else if (bubbleToggle.getText().equals("Show Bubbles")) {
			props.setProperty("drawAnnotationOutlines", "true");
			bubbleToggle.setText("Hide Bubbles");
		}
		annPanel.repaint();
	}

	public void setToolbarButton(String button) {
		// A tool button clears the selection of every tool button (skipping the toggle at index 3)
		// and the cursor before selecting the new one; the toggle only flips visibility and leaves
		// the current tool as it is.
		if (!button.equals("Hide Bubbles") && !button.equals("Show Bubbles")) {
			((JButton) toolBar.getComponentAtIndex(0)).setSelected(false);
			((JButton) toolBar.getComponentAtIndex(1)).setSelected(false);
			((JButton) toolBar.getComponentAtIndex(2)).setSelected(false);
			((JButton) toolBar.getComponentAtIndex(4)).setSelected(false);
			((JButton) toolBar.getComponentAtIndex(5)).setSelected(false);
			((JButton) toolBar.getComponentAtIndex(6)).setSelected(false);
			((JButton) toolBar.getComponentAtIndex(7)).setSelected(false);
			// A null cursor makes annPanel use its parent's cursor until a tool sets its own.
			annPanel.setCursor(null);
		} else {
			toggleBubbleVisibility();
		}
		if (button.equals("polygon")) {
			((JButton) toolBar.getComponentAtIndex(0)).setSelected(true);
			annPanel.setCurrentShapeType("polygon");
			annPanel.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
		}
		if (button.equals("rectangle")) {
			((JButton) toolBar.getComponentAtIndex(1)).setSelected(true);
			annPanel.setCurrentShapeType("rectangle");
			annPanel.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
		}
		if (button.equals("oval")) {
			((JButton) toolBar.getComponentAtIndex(2)).setSelected(true);
			annPanel.setCurrentShapeType("oval");
			annPanel.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
		}
		if (button.equals("erase")) {
			((JButton) toolBar.getComponentAtIndex(4)).setSelected(true);
			annPanel.setCurrentShapeType("erase");
			annPanel.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		}
		if (button.equals("move")) {
			((JButton) toolBar.getComponentAtIndex(5)).setSelected(true);
			annPanel.setCurrentShapeType("move");
			annPanel.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.MOVE_CURSOR));
		}
		if (button.equals("eyedropper")) {
			((JButton) toolBar.getComponentAtIndex(6)).setSelected(true);
			annPanel.setCurrentShapeType("eyedropper");
			annPanel.setCursor(eyedropperCursor );
		}
		if (button.equals("autoPoly")) {
			((JButton) toolBar.getComponentAtIndex(7)).setSelected(true);
			annPanel.setCurrentShapeType("autoPoly");
			// The control window and its mouse listener are made once; later presses only show the
			// window again if it was hidden.
			if (apcWindow == null) {
				autoPolyControl = new AutoPolygonControl(props);
				annPanel.addMouseListener(autoPolyControl);
				apcWindow = new JFrame("AutoPolygon Control");
				apcWindow.add(autoPolyControl);
				apcWindow.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
				apcWindow.pack();
				apcWindow.setAlwaysOnTop(true);
				apcWindow.setVisible(true);
			} else if (! apcWindow.isVisible()) {
				apcWindow.setVisible(true);
			}

			// Built from the full-size page image the first time autoPoly is used on a page, since
			// displayNewPage discards it for each new page; busy is shown while it builds.
			if (autoPoly == null) {
				autoPolyControl.setInfoText("Creating auto polygon backing data...");
				autoPolyControl.setBusy(true);
				autoPoly = new AutoPolygon(pageImage.getImage(), annPanel);
				autoPoly.setAutoPolyControl(autoPolyControl);
				autoPolyControl.setInfoText("Click inside a bubble near the left wall to start.");
				autoPolyControl.setBusy(false);
			}
			
			annPanel.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
		}

	}

	public static void main(String args[]) {
		System.out.println("This isn't a stand alone class.");
	}

	public Vector getChanges() {
		return annPanel.getChanges();
	}

	public void savedDom() {
		// Clears the change list directly, as createDomChanges does after a successful build.
		annPanel.changes.clear();
	}

	public void setAnnotator(Annotator a) {
		// Kept both in annPanel and here as currentAnnotator.
		annPanel.setAnnotator(a);
		currentAnnotator = a;
	}

	public void redrawBubbles() {
		annPanel.redrawAllAnnotations();
	}
}
