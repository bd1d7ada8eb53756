/*
 * Main window of the manga annotation program: it loads a manga XML document from a file, a URL or
 * the update server, shows its page tree beside the note panel and drawing pad, and carries out
 * the menu commands. The shared state is the parsed document `doc`, the settings `props`, the
 * logged-in annotator and `changesDoc`, which collects each page's edits for submission.
 * AnnotatePanel edits a deep copy of one page at a time, so `writeBackCurrentPage` must run before
 * anything reads the document: switching pages, saving, exporting, editing descriptions or
 * submitting. Menu labels double as the command strings that `actionPerformed` dispatches on.
 */
package com.PelneBex.GMAO;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * GMAOGUI
 *
 * GMAO's main window: the page tree, the note panel and the AnnotatePanel
 * (toolbar and drawing pad), with the menus that start GMAO's jobs.
 */
public class GMAOGUI extends JFrame implements ActionListener {
	// Completion lists for the note dialog's Character and Language fields
	public static TextCompletionModel characters = new TextCompletionModel();
	/**
	 * Both lists are rebuilt from the document each time a manga is shown.
	 */
	public static TextCompletionModel languages = new TextCompletionModel();

	/**
	 * One settings object shared with every panel; display choice, styles and server image
	 * locations are written into it at run time.
	 */
	Properties props;
	/**
	 * Set by main; while null, saveSettings writes no file.
	 */
	File propsFile = null;
	AnnotatePanel annotatePanel;
	XMLPanel xmlPanel;
	AnnotationInformationPanel annInfoPanel;
	/**
	 * Counts notes per author and language; chooseDisplay offers its pairs.
	 */
	GMAOLanguagePairs languagePairs = new GMAOLanguagePairs();
	/**
	 * Null while nobody is logged in; submitChanges refuses to send then.
	 */
	Annotator currentAnnotator = null;

	/**
	 * Null until a manga is shown; most commands return early while it is null.
	 */
	Document doc = null;
	String docName = null;
	/**
	 * Null for mangas loaded from a URL or the server, so Save asks for a file name.
	 */
	File currentFile = null;
	// Changes of the pages left behind, kept until they are submitted
	Document changesDoc = null;
	// The user's own image settings, kept while a manga from the server uses the server's images
	Properties ownImageSettings = null;
	/**
	 * Settings that openRemote overrides and putOwnImageSettings restores.
	 */
	static final String[] IMAGE_SETTINGS = { "imageSource", "imageHttpLocation" };

	public GMAOGUI(String title, Properties props) {
		super(title);
		this.props = props;
		getContentPane().setLayout(new BorderLayout());
		xmlPanel = new XMLPanel(this, props);
		annotatePanel = new AnnotatePanel(props, this);
		annInfoPanel = new AnnotationInformationPanel(this, null, true, this, null, props);
		// Links the drawing pad to the note panel it fills when a bubble is picked.
		annotatePanel.setAnnInfoPanel(annInfoPanel);
		// The zoom box goes after the tools, whose toolbar places AnnotatePanel counts on
		annotatePanel.getToolBar().add(annotatePanel.zoomLevel);

		// Page tree above the note panel; weight 0.5 shares extra height evenly between them.
		JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, xmlPanel, annInfoPanel);
		left.setResizeWeight(0.5);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, annotatePanel);
		// No divider place is set: the left side takes its preferred width, the whole row of the note panel's buttons
		getContentPane().add(split, BorderLayout.CENTER);
		setJMenuBar(buildMenuBar());
		// pack in main sizes the frame to this.
		setPreferredSize(new Dimension(1250, 800));
		// The status line is static on AnnotatePanel, so any code can write to it.
		AnnotatePanel.setInfoDisplayText("Open a manga to start.");
	}

	JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		addItem(file, "Open...");
		addItem(file, "Open URL...");
		addItem(file, "Open from Server...");
		addItem(file, "Save");
		addItem(file, "Save As...");
		file.addSeparator();
		addItem(file, "Export HTML...");
		addItem(file, "Export Page Image...");
		addItem(file, "Submit Changes...");
		file.addSeparator();
		addItem(file, "Exit");
		bar.add(file);
		JMenu gmao = new JMenu("GMAO");
		addItem(gmao, "Login...");
		addItem(gmao, "Display Annotator and Language...");
		addItem(gmao, "Styles...");
		addItem(gmao, "Edit Character Descriptions...");
		addItem(gmao, "Character List...");
		bar.add(gmao);
		JMenu help = new JMenu("Help");
		addItem(help, "About");
		bar.add(help);
		return bar;
	}

	/**
	 * A JMenuItem's action command defaults to its text, so a renamed label needs the same change
	 * in actionPerformed.
	 */
	void addItem(JMenu menu, String text) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(this);
		menu.add(item);
	}

	/**
	 * The outer catch turns any exception from a command into a dialog naming that command, so no
	 * failure escapes the event thread.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		try {
			if (command.equals("Open...")) {
				JFileChooser chooser = new JFileChooser(".");
				chooser.setFileFilter(new XMLFileFilter());
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					openFile(chooser.getSelectedFile());
			} else if (command.equals("Open URL...")) {
				// The xmlFile setting only fills in the suggested URL.
				String url = JOptionPane.showInputDialog(this, "URL of the manga XML file:", props.getProperty("xmlFile", ""));
				if (url != null && !url.trim().equals("")) {
					// Drops server image locations a previous server manga may have set, so this
					// manga's images come from the user's own settings.
					useOwnImageSettings();
					loadFileWithProgressBar(new URL(url.trim()));
				}
			} else if (command.equals("Open from Server...")) {
				openFromServer();
			} else if (command.equals("Save")) {
				// No file yet (new load from URL or server) falls back to asking for one.
				if (currentFile == null)
					saveAs();
				else
					saveFile(currentFile);
			} else if (command.equals("Save As...")) {
				saveAs();
			} else if (command.equals("Export HTML...")) {
				exportHTML();
			} else if (command.equals("Export Page Image...")) {
				exportPageImage();
			} else if (command.equals("Submit Changes...")) {
				try {
					// A ban gets its own message; every other failure reaches the outer catch.
					String answer = submitChanges();
					JOptionPane.showMessageDialog(this, "Changes submitted: " + answer, "Submitted", JOptionPane.INFORMATION_MESSAGE);
				} catch (GMAOAnnotatorBannedException be) {
					JOptionPane.showMessageDialog(this, "The server refused your changes: you are banned.\n" + be.getMessage(),
							"Annotator banned", JOptionPane.ERROR_MESSAGE);
				}
			} else if (command.equals("Exit")) {
				exit();
			} else if (command.equals("Login...")) {
				login();
			} else if (command.equals("Display Annotator and Language...")) {
				chooseDisplay();
			} else if (command.equals("Styles...")) {
				editStyles();
			} else if (command.equals("Edit Character Descriptions...")) {
				editCharacterDescriptions();
			} else if (command.equals("Character List...")) {
				new CharacterListWizard(props);
			} else if (command.equals("About")) {
				GMAOAboutBox about = new GMAOAboutBox();
				// Each About opens a fresh credits box, and its constructor starts its own daemon
				// scrolling thread.
				about.cbox = new GMAOCreditsBox();
				about.getContentPane().add(about.cbox, BorderLayout.SOUTH);
				centerInUs(about);
				about.setVisible(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, command + " failed: " + ex, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static boolean isRunningOnMac() {
		// Case-insensitive prefix test; with no os.name the empty default gives false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * Centres c over this frame. Example: frame at (100,50) sized 1250x800 and a 300x200 dialog
	 * give (100+475, 50+300) = (575, 350).
	 */
	public void centerInUs(Component c) {
		Dimension size = c.getSize();
		// Width 0 means c has not been laid out yet, so its preferred size stands in.
		if (size.width == 0)
			size = c.getPreferredSize();
		// getLocationOnScreen throws while the frame isn't showing, hence the plain location then.
		Point loc = isShowing() ? getLocationOnScreen() : getLocation();
		c.setLocation(loc.x + (getWidth() - size.width) / 2, loc.y + (getHeight() - size.height) / 2);
	}

	public XMLPanel getXMLPanel() {
		return xmlPanel;
	}

	public AnnotatePanel getAnnotatePanel() {
		return annotatePanel;
	}

	public Document getDocument() {
		return doc;
	}

	public void loadFileWithProgressBar(URL url) throws IOException {
		new GMAOMangaLoader(this, url);
	}

	public void openFile(File file) throws IOException {
		useOwnImageSettings();
		InputStream in = new FileInputStream(file);
		try {
			openXMLFile(new InputSource(in), file.getPath());
		} finally {
			in.close();
		}
		// Set after showDocument, which clears currentFile for every load.
		currentFile = file;
	}

	/**
	 * Parses a manga document in the encoding of setting xmlFile.encoding and shows its first page.
	 */
	public void openXMLFile(InputSource source, String name) throws IOException {
		// Any encoding declared by the source is overridden by this setting, the same one
		// writeDocument writes with.
		source.setEncoding(props.getProperty("xmlFile.encoding", "UTF-8"));
		final Document newDoc;
		try {
			// Parsing runs on the caller's thread; I/O errors pass through unchanged and parser
			// errors are wrapped with the name.
			newDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("Unable to parse " + name + ": " + e, e);
		}
		Runnable show = new Runnable() {
			public void run() {
				showDocument(newDoc, name);
			}
		};
		// showDocument touches Swing, so it must run on the event thread; invokeAndWait also keeps
		// the caller waiting until the page is shown, so its failures reach the caller.
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else {
			try {
				SwingUtilities.invokeAndWait(show);
			} catch (Exception e) {
				throw new IOException("Unable to show " + name + ": " + e, e);
			}
		}
	}

	/**
	 * Resets all per-document state: the file, the unsubmitted changes of the previous manga and
	 * the three completion and count lists, then refills the lists from the new document.
	 */
	void showDocument(Document newDoc, String name) {
		doc = newDoc;
		docName = name;
		currentFile = null;
		changesDoc = null;
		characters.clear();
		languages.clear();
		languagePairs.clear();
		NodeList bubbles = doc.getElementsByTagName("Bubble");
		for (int i = 0; i < bubbles.getLength(); i++) {
			String character = ((Element) bubbles.item(i)).getAttribute("Character");
			if (!character.equals(""))
				characters.addText(character);
		}
		NodeList translations = doc.getElementsByTagName("Translation");
		for (int i = 0; i < translations.getLength(); i++) {
			Element t = (Element) translations.item(i);
			if (!t.getAttribute("Language").equals(""))
				languages.addText(t.getAttribute("Language"));
			// Every Translation is counted, even with an empty Author or Language, unlike the
			// completion list.
			languagePairs.incrementAnnotationCount(t.getAttribute("Author"), t.getAttribute("Language"));
		}
		setTitle("GMAO - " + name);
		xmlPanel.setDocument(doc);
		NodeList pages = doc.getElementsByTagName("Page");
		// A document without Page elements opens with no page selected.
		if (pages.getLength() > 0)
			xmlPanel.selectPage((Element) pages.item(0));
		AnnotatePanel.setInfoDisplayText("Opened " + name);
	}

	/**
	 * Shows a page, after writing the page left behind back into the document.
	 */
	public void showPage(Element page) {
		// Must come before setCurrentPage: writeBackCurrentPage reads the current page, so the
		// other order would write the old page's bubbles into the new page.
		writeBackCurrentPage();
		xmlPanel.setCurrentPage(page);
		DocumentFragment frag = doc.createDocumentFragment();
		// The drawing pad gets a deep copy, so the document changes only on write-back.
		frag.appendChild(page.cloneNode(true));
		// Clears the note panel, which may still show a bubble of the page left behind.
		annInfoPanel.setAnnotation(null);
		annotatePanel.displayNewPage(frag);
		annotatePanel.revalidate();
		annotatePanel.repaint();
	}

	/**
	 * Writes the bubbles of the page shown back into the document, and keeps
	 * its changes for submission.
	 */
	public void writeBackCurrentPage() {
		// Does nothing without a page or a document.
		Element page = xmlPanel.getCurrentPage();
		if (page == null || doc == null)
			return;
		// The changes document is made on first need with a Changes root; if that fails, edits are
		// not recorded but the page is still written back.
		if (changesDoc == null) {
			try {
				changesDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				changesDoc.appendChild(changesDoc.createElement("Changes"));
			} catch (Exception e) {
				System.err.println("Unable to create the changes document: " + e);
			}
		}
		if (changesDoc != null) {
			// Null means this page has no changes. Each call with changes appends a new Page
			// entry, even for a number already there.
			DocumentFragment changes = annotatePanel.createDomChanges(changesDoc);
			if (changes != null) {
				Element changedPage = changesDoc.createElement("Page");
				changedPage.setAttribute("Number", page.getAttribute("Number"));
				changedPage.setAttribute("Image", page.getAttribute("Image"));
				changedPage.appendChild(changes);
				changesDoc.getDocumentElement().appendChild(changedPage);
			}
		}
		// Null leaves the page in the document as it was.
		DocumentFragment frag = annotatePanel.createDom(doc);
		if (frag == null)
			return;
		// Removes every Bubble child and keeps the others; next is read first because removeChild
		// detaches n. The new bubbles then go after all remaining children.
		Node n = page.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeName().equals("Bubble"))
				page.removeChild(n);
			n = next;
		}
		page.appendChild(frag);
		// Refreshes the tree entries of this page to match its new children.
		xmlPanel.rebuildPage(page);
	}

	void saveAs() throws Exception {
		// Starts in the current file's folder, else the working directory.
		JFileChooser chooser = new JFileChooser(currentFile != null ? currentFile.getParentFile() : new File("."));
		chooser.setFileFilter(new XMLFileFilter());
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			saveFile(chooser.getSelectedFile());
	}

	/**
	 * Does nothing without a document. If writing throws, currentFile and the saved state stay
	 * unchanged.
	 */
	public void saveFile(File file) throws Exception {
		if (doc == null)
			return;
		// The page shown is held in the drawing pad and must reach the document before it is
		// written.
		writeBackCurrentPage();
		OutputStream out = new FileOutputStream(file);
		try {
			writeDocument(doc, out);
		} finally {
			out.close();
		}
		currentFile = file;
		// Only after a complete write is the drawing pad told that its content is saved.
		annotatePanel.savedDom();
		AnnotatePanel.setInfoDisplayText("Saved " + file);
	}

	/**
	 * removeIndentation changes the document itself, not a copy, before the writer indents it
	 * again.
	 */
	void writeDocument(Document d, OutputStream out) throws Exception {
		removeIndentation(d);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, props.getProperty("xmlFile.encoding", "UTF-8"));
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(d), new StreamResult(out));
	}

	// The writer indents anew, so the old whitespace between elements goes first
	static void removeIndentation(Node n) {
		// A whitespace-only text node goes only when it has a sibling, so a lone space such as
		// <Text> </Text> is kept; other nodes are searched recursively.
		Node child = n.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().equals("")
					&& (child.getPreviousSibling() != null || next != null))
				n.removeChild(child);
			else
				removeIndentation(child);
			child = next;
		}
	}

	/**
	 * The chooser picks a folder, not a file.
	 */
	void exportHTML() {
		if (doc == null)
			return;
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			exportHTML(chooser.getSelectedFile());
	}

	/**
	 * Writes pageN.html for each page and contents.html into a folder.
	 */
	public void exportHTML(File directory) {
		// mkdirs makes a folder named in the chooser that doesn't exist yet; its result is not
		// checked.
		writeBackCurrentPage();
		directory.mkdirs();
		new GMAOHTMLExport(props).createAllHTMLPages(doc, directory.getPath());
		AnnotatePanel.setInfoDisplayText("Exported HTML pages to " + directory);
	}

	void exportPageImage() throws IOException {
		Element page = xmlPanel.getCurrentPage();
		if (page == null)
			return;
		// Suggests page<Number>.<ext>, with "jpeg" shortened: page 12 as JPEG gives page12.jpg,
		// PNG gives page12.png.
		String format = props.getProperty("imageEncoder", "JPEG").toLowerCase();
		JFileChooser chooser = new JFileChooser(".");
		chooser.setSelectedFile(new File("page" + page.getAttribute("Number") + "." + (format.equals("jpeg") ? "jpg" : format)));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			writePageImage(chooser.getSelectedFile());
	}

	/**
	 * Writes the page shown, its bubbles, the vanity line and the translator notes
	 * as an image in the format of setting imageEncoder.
	 */
	public void writePageImage(File file) throws IOException {
		Element page = xmlPanel.getCurrentPage();
		// Example: series "Onidzuka", number "3", page 12 give "Onidzuka 3 page 12"; missing tags
		// leave empty parts.
		String pageInfo = getText("SeriesName") + " " + getText("SeriesNumber") + " page " + page.getAttribute("Number");
		Image image = annotatePanel.getMangaImage(pageInfo);
		if (image == null)
			return;
		String format = props.getProperty("imageEncoder", "JPEG").toLowerCase();
		BufferedImage bi = (BufferedImage) image;
		if (format.equals("jpeg")) {
			// JPEG has no alpha channel
			BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = rgb.getGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			bi = rgb;
		}
		// ImageIO.write returns false when the JRE has no writer for that format name.
		if (!ImageIO.write(bi, format, file))
			throw new IOException("No image writer for " + format);
		AnnotatePanel.setInfoDisplayText("Wrote " + file);
	}

	/**
	 * Text of the first element with that tag anywhere in the document, "" if there is none; needs
	 * a loaded document.
	 */
	String getText(String tag) {
		NodeList l = doc.getElementsByTagName(tag);
		return l.getLength() > 0 ? l.item(0).getTextContent() : "";
	}

	void login() {
		GMAOLoginDialog gld = new GMAOLoginDialog(this);
		centerInUs(gld);
		// The dialog is modal, so show blocks until it is closed.
		gld.show();
		// Only OK (the default button, also Enter) logs in
		if (!gld.okPressed)
			return;
		String id = gld.annotatorID.getText().trim();
		// A blank ID logs out.
		if (id.equals(""))
			setAnnotator(null);
		else
			setAnnotator(new Annotator(id, gld.annotatorName.getText(), new String(gld.annotatorPass.getPassword())));
	}

	/**
	 * Pushes the annotator to both panels; null means nobody is logged in.
	 */
	public void setAnnotator(Annotator a) {
		currentAnnotator = a;
		annotatePanel.setAnnotator(a);
		annInfoPanel.setAnnotator(a);
		AnnotatePanel.setInfoDisplayText(a == null ? "Nobody is logged in." : "Logged in as " + a.getID());
	}

	void chooseDisplay() {
		// Empty when the manga has no Translation elements.
		String[] pairs = languagePairs.getAnnotatorLanguagePairs();
		if (pairs.length == 0) {
			JOptionPane.showMessageDialog(this, "The open manga has no translations.");
			return;
		}
		Object choice = JOptionPane.showInputDialog(this, "Show the notes of:", "Display Annotator and Language",
				JOptionPane.QUESTION_MESSAGE, null, pairs, pairs[0]);
		if (choice != null)
			setDisplayPair((String) choice);
	}

	/**
	 * Takes an "annotator (language) count" pair and shows that annotator's notes in that language.
	 */
	public void setDisplayPair(String pair) {
		// lastIndexOf lets names contain " (": "Ann (B) (fr) 4" gives annotator "Ann (B)" and
		// language "fr". A pair without " (" and ")" makes substring throw.
		int open = pair.lastIndexOf(" (");
		int close = pair.lastIndexOf(')');
		props.setProperty("display.Annotator", pair.substring(0, open));
		props.setProperty("display.AnnotationLanguage", pair.substring(open + 2, close));
		// Cached bubble drawings use the old choice, so they go before redrawing.
		annotatePanel.invalidateCaches();
		annotatePanel.redrawBubbles();
	}

	void editStyles() {
		// Modal, so setVisible at the end blocks until OK or Cancel hides it.
		final StyleManager sm = new StyleManager(props);
		final JDialog dialog = new JDialog(this, "Styles", true);
		dialog.getContentPane().add(sm);
		JPanel buttons = new JPanel();
		javax.swing.JButton ok = new javax.swing.JButton("OK");
		javax.swing.JButton cancel = new javax.swing.JButton("Cancel");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stage the style being edited, then write every staged style into the settings
				if (sm.styleList.getSelectedIndex() != -1) {
					sm.applyTempChangesName();
					sm.applyTempChanges("style." + sm.styleList.getSelectedIndex());
				}
				sm.updateProperties(props);
				// The style menu and cached bubbles are refreshed from the updated settings.
				annotatePanel.rebuildStyleMenu();
				annotatePanel.invalidateCaches();
				dialog.setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Drops staged edits; the menu is still rebuilt, since styles may have been
				// deleted meanwhile.
				sm.clearTempChanges();
				// Delete Style has already changed the settings
				annotatePanel.rebuildStyleMenu();
				dialog.setVisible(false);
			}
		});
		buttons.add(cancel);
		buttons.add(ok);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		centerInUs(dialog);
		dialog.setVisible(true);
	}

	void editCharacterDescriptions() {
		if (doc == null)
			return;
		// Writes back first so characters named on the page shown are offered too.
		writeBackCurrentPage();
		// Sorted with duplicates dropped; the first name is the preselected choice.
		TreeSet names = new TreeSet();
		NodeList bubbles = doc.getElementsByTagName("Bubble");
		for (int i = 0; i < bubbles.getLength(); i++) {
			String c = ((Element) bubbles.item(i)).getAttribute("Character");
			if (!c.equals(""))
				names.add(c);
		}
		if (names.isEmpty()) {
			JOptionPane.showMessageDialog(this, "The open manga has no characters yet.");
			return;
		}
		Object name = JOptionPane.showInputDialog(this, "Character:", "Edit Character Descriptions",
				JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.first());
		if (name == null)
			return;
		// The existing description fills the area, empty for a new character.
		JTextArea text = new JTextArea(getCharacterDescription((String) name), 8, 40);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		if (JOptionPane.showConfirmDialog(this, new JScrollPane(text), "Description of " + name,
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			setCharacterDescription((String) name, text.getText());
	}

	/**
	 * Searches only direct children of the root and returns the first match, or null.
	 */
	Element findCharacterDescription(String name) {
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeName().equals("CharacterDescription") && name.equals(((Element) n).getAttribute("Name")))
				return (Element) n;
		return null;
	}

	public String getCharacterDescription(String name) {
		Element e = findCharacterDescription(name);
		return e == null ? "" : e.getTextContent();
	}

	/**
	 * Stores a character's description in the document, read by CharacterList.
	 */
	public void setCharacterDescription(String name, String description) {
		// Creates the element at the end of the root when missing; setTextContent replaces all its
		// content.
		Element e = findCharacterDescription(name);
		if (e == null) {
			e = doc.createElement("CharacterDescription");
			e.setAttribute("Name", name);
			doc.getDocumentElement().appendChild(e);
		}
		e.setTextContent(description);
	}

	String serverURL() {
		// updateServer holds host and port with no scheme; the trailing slash lets callers append
		// paths.
		return "http://" + props.getProperty("updateServer", "127.0.0.1:8377") + "/";
	}

	/**
	 * Asks the update server for its list of mangas and loads the one chosen.
	 */
	void openFromServer() throws Exception {
		// Fetches the list first, then shows the dialog; loadOrNot reports whether to load.
		Vector mangas = getRemoteMangaList();
		GMAORemoteOpenDialog dialog = new GMAORemoteOpenDialog(this, mangas);
		centerInUs(dialog);
		if (dialog.loadOrNot())
			openRemote(dialog.getSelectedMangaURL(), dialog.getSelectedImagesURL());
	}

	public Vector getRemoteMangaList() throws Exception {
		// The parser fetches the list straight from the URL. Each Manga element becomes one entry;
		// only the exact value "true" marks it loadable over RMI.
		Document list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverURL() + "mangaList");
		Vector mangas = new Vector();
		NodeList entries = list.getElementsByTagName("Manga");
		for (int i = 0; i < entries.getLength(); i++) {
			Element m = (Element) entries.item(i);
			mangas.add(new MangaMetaInfo(m.getAttribute("SeriesName"), m.getAttribute("SeriesNumber"),
					m.getAttribute("MangaURL"), m.getAttribute("ImagesURL"), "true".equals(m.getAttribute("LoadableOverRMI"))));
		}
		return mangas;
	}

	public void openRemote(String mangaURL, String imagesURL) throws IOException {
		// Restores the user's values first so the copy below saves them, not a previous server
		// manga's locations: opening server mangas A then B otherwise keeps A's location as the
		// user's own.
		useOwnImageSettings();
		if (imagesURL != null) {
			// The server's image location belongs to the manga from the server alone
			ownImageSettings = new Properties();
			// Only keys the user had are saved; putOwnImageSettings removes both keys first, so a
			// key the user lacked is dropped again.
			for (String key : IMAGE_SETTINGS)
				if (props.getProperty(key) != null)
					ownImageSettings.setProperty(key, props.getProperty(key));
			props.setProperty("imageSource", "http");
			props.setProperty("imageHttpLocation", imagesURL);
		}
		// A null manga URL changes only the image settings.
		if (mangaURL != null)
			loadFileWithProgressBar(new URL(mangaURL));
	}

	// Puts the user's own image settings, if a manga from the server set others, into p
	void putOwnImageSettings(Properties p) {
		// Removing both keys before putAll clears server values even for keys the user never set.
		if (ownImageSettings == null)
			return;
		for (String key : IMAGE_SETTINGS)
			p.remove(key);
		p.putAll(ownImageSettings);
	}

	void useOwnImageSettings() {
		putOwnImageSettings(props);
		// Cleared after restoring, so a second call changes nothing.
		ownImageSettings = null;
	}

	/**
	 * Sends the logged-in annotator's changes to the update server.
	 * @return the server's answer
	 */
	public String submitChanges() throws IOException, GMAOAnnotatorBannedException {
		// Needs a logged-in annotator; the current page is written back so its edits are included.
		if (currentAnnotator == null)
			throw new IOException("You must log in as an annotator to submit changes.");
		writeBackCurrentPage();
		// Nothing is sent when no page recorded changes.
		if (changesDoc == null || !changesDoc.getDocumentElement().hasChildNodes())
			return "no changes to send";
		changesDoc.getDocumentElement().setAttribute("Annotator", currentAnnotator.getID());
		if (docName != null)
			changesDoc.getDocumentElement().setAttribute("Manga", docName);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			writeDocument(changesDoc, body);
		} catch (Exception e) {
			throw new IOException("Unable to write the changes: " + e, e);
		}
		// The ID and password go as URL-encoded query parameters; the body is the changes document
		// as XML.
		URL url = new URL(serverURL() + "submit?annotatorID=" + URLEncoder.encode(currentAnnotator.getID(), "UTF-8")
				+ "&password=" + URLEncoder.encode(currentAnnotator.getPassword(), "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=" + props.getProperty("xmlFile.encoding", "UTF-8"));
		OutputStream out = conn.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		int code = conn.getResponseCode();
		// Status 400 and above has its text in the error stream, which may be null, giving "".
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		String answer = in == null ? "" : new String(in.readAllBytes(), "UTF-8").trim();
		// 403 means banned; any other status than 200 is an IOException. Only success clears
		// changesDoc, so failed submissions keep the changes for another try.
		if (code == HttpURLConnection.HTTP_FORBIDDEN)
			throw new GMAOAnnotatorBannedException(answer);
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("The server answered " + code + " " + answer);
		changesDoc = null;
		return answer;
	}

	/**
	 * Saves the toolbar place and writes the settings back before leaving.
	 */
	public void exit() {
		// System.exit ends the program without the window's own closing.
		saveSettings();
		System.exit(0);
	}

	/**
	 * Stores the toolbar place, then writes the settings file if one is known.
	 */
	public void saveSettings() {
		annotatePanel.saveToolbarLocation();
		if (propsFile != null) {
			try {
				// A copy gets the user's own image settings, so a server manga's locations stay in
				// use now but never reach the file.
				Properties own = (Properties) props.clone();
				putOwnImageSettings(own);
				FileOutputStream out = new FileOutputStream(propsFile);
				own.store(out, "GMAO settings");
				out.close();
			} catch (IOException e) {
				System.err.println("Unable to save settings to " + propsFile + ": " + e);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		// The first argument names the settings file, else GMAO.properties in the working
		// directory; a missing file gives empty settings.
		final File settings = new File(args.length > 0 ? args[0] : "GMAO.properties");
		final Properties props = new Properties();
		if (settings.exists()) {
			FileInputStream in = new FileInputStream(settings);
			props.load(in);
			in.close();
		}
		// Builds the window on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final GMAOGUI gui = new GMAOGUI("GMAO", props);
				// Set even when the file did not exist, so leaving creates it.
				gui.propsFile = settings;
				// Closing the window goes through exit, so settings are saved.
				gui.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				gui.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						gui.exit();
					}
				});
				gui.pack();
				gui.setVisible(true);
			}
		});
	}
}
