package com.PelneBex.GMAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a list of the characters in one or more manga volumes.
 *
 * The same object is handed to SAXParser.parse once for each volume's XML file,
 * so the characters (and the pages they speak on) pile up across volumes.  Call
 * setVolumeNumber() and setVolumeString() before parsing each volume, then output()
 * and createHTMLFile() once every volume has been read.
 *
 * A character is on a page when one of its bubbles (Bubble element, Character
 * attribute) is on that page.  CharacterDescription elements directly under the root
 * give the descriptions; a later volume's description replaces an earlier one.
 *
 * Settings read from props:
 * html.header, html.content, html.characterEntry, html.footer (the templates),
 * xmlFile.encoding, sort (numPages, firstPage or name), skipChars (';' separated),
 * characterDirectory, characterWebDirectory and linkPages.
 */
public class CharacterList extends DefaultHandler {
	protected Properties props;

	// Set by the caller before each volume is parsed; kept until changed.
	Integer volumeNumber = null;
	String  volumeString = null;

	// Every parsed volume, in parse order.
	Vector<Volume> volumes = new Vector<Volume>();
	// Character name -> CharacterInfo
	Hashtable<String, CharacterInfo> characters = new Hashtable<String, CharacterInfo>();
	// Character name -> description (HTML allowed)
	Hashtable<String, String> descriptions = new Hashtable<String, String>();

	// Parse state
	Volume       currentVolume;
	Page         currentPage;
	int          depth = 0;
	int          pageCount = 0;   // counts pages over all volumes, to find who appears first
	StringBuffer text = null;     // text of the SeriesName, SeriesNumber or CharacterDescription being read
	String       descriptionName = null;

	static final Pattern PLACEHOLDER = Pattern.compile("%([A-Z0-9_]+)%");

	public CharacterList() {
		this(new Properties());
	}

	public CharacterList(Properties props) {
		this.props = props;
	}

	public void setVolumeNumber(Integer volumeNumber) {
		this.volumeNumber = volumeNumber;
	}

	public void setVolumeString(String volumeString) {
		this.volumeString = volumeString;
	}


	// One manga volume (one parsed file).
	static class Volume {
		Integer number;
		String  string;
		String  seriesName = "";
		String  seriesNumber = "";

		Volume(Integer number, String string) {
			this.number = number;
			this.string = string;
		}

		// What the volume is called in page lists: the volume string, else the SeriesNumber.
		String getLabel() {
			if (string != null)
				return string;
			return seriesNumber;
		}
	}

	// One Page element of a volume.
	static class Page {
		Volume volume;
		String number;
		int    order;

		Page(Volume volume, String number, int order) {
			this.volume = volume;
			this.number = number;
			this.order = order;
		}
	}

	// A character and the pages it speaks on, in reading order.
	static class CharacterInfo {
		String name;
		Vector<Page> pages = new Vector<Page>();

		CharacterInfo(String name) {
			this.name = name;
		}

		void addPage(Page p) {
			// Bubbles of one page come together, so checking the last page is enough.
			if (pages.isEmpty() || pages.lastElement() != p)
				pages.addElement(p);
		}
	}


	//
	// SAX handler
	//

	public void startDocument() {
		currentVolume = new Volume(volumeNumber, volumeString);
		volumes.addElement(currentVolume);
		currentPage = null;
		depth = 0;
		text = null;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		depth++;
		String name = "".equals(qName) ? localName : qName;
		if (depth == 2 && ("SeriesName".equals(name) || "SeriesNumber".equals(name))) {
			text = new StringBuffer();
		}
		else if (depth == 2 && "CharacterDescription".equals(name)) {
			text = new StringBuffer();
			descriptionName = attributes.getValue("Name");
		}
		else if ("Page".equals(name)) {
			currentPage = new Page(currentVolume, attributes.getValue("Number"), pageCount++);
		}
		else if ("Bubble".equals(name) && currentPage != null) {
			String character = attributes.getValue("Character");
			if (character != null && !"".equals(character)) {
				CharacterInfo info = characters.get(character);
				if (info == null) {
					info = new CharacterInfo(character);
					characters.put(character, info);
				}
				info.addPage(currentPage);
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (text != null)
			text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		String name = "".equals(qName) ? localName : qName;
		if (depth == 2 && text != null) {
			if ("SeriesName".equals(name))
				currentVolume.seriesName = text.toString().trim();
			else if ("SeriesNumber".equals(name))
				currentVolume.seriesNumber = text.toString().trim();
			else if ("CharacterDescription".equals(name) && descriptionName != null)
				descriptions.put(descriptionName, text.toString());
			text = null;
			descriptionName = null;
		}
		else if ("Page".equals(name)) {
			currentPage = null;
		}
		depth--;
	}


	//
	// Building the list
	//

	// The first series name found in the volumes.
	String getSeriesName() {
		for (int i = 0; i < volumes.size(); i++)
			if (!"".equals(volumes.elementAt(i).seriesName))
				return volumes.elementAt(i).seriesName;
		return "";
	}

	// The series numbers of all volumes, e.g. "1" or "1, 2, 3".
	String getSeriesNumber() {
		Vector<String> numbers = new Vector<String>();
		for (int i = 0; i < volumes.size(); i++) {
			String n = volumes.elementAt(i).seriesNumber;
			if (!"".equals(n) && !numbers.contains(n))
				numbers.addElement(n);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < numbers.size(); i++)
			sb.append(i == 0 ? "" : ", ").append(numbers.elementAt(i));
		return sb.toString();
	}

	/**
	 * The characters not named in skipChars, sorted by the sort setting:
	 * numPages (most pages first), firstPage (earliest appearance first) or name.
	 */
	Vector<CharacterInfo> getSortedCharacters() {
		Vector<String> skip = new Vector<String>();
		// No trimming: "Spaces are important!"
		StringTokenizer st = new StringTokenizer(props.getProperty("skipChars", "Sound Effect"), ";", false);
		while (st.hasMoreTokens())
			skip.addElement(st.nextToken());

		Vector<CharacterInfo> list = new Vector<CharacterInfo>();
		for (Enumeration<CharacterInfo> e = characters.elements(); e.hasMoreElements(); ) {
			CharacterInfo c = e.nextElement();
			if (!skip.contains(c.name))
				list.addElement(c);
		}

		final String sort = props.getProperty("sort", "numPages");
		Collections.sort(list, new Comparator<CharacterInfo>() {
			public int compare(CharacterInfo a, CharacterInfo b) {
				int result = 0;
				if ("firstPage".equals(sort))
					result = a.pages.firstElement().order - b.pages.firstElement().order;
				else if (!"name".equals(sort))
					result = b.pages.size() - a.pages.size();
				if (result == 0)
					result = a.name.compareToIgnoreCase(b.name);
				if (result == 0)
					result = a.name.compareTo(b.name);
				return result;
			}
		});
		return list;
	}

	/**
	 * Prints a plain text summary of the character list to System.out.
	 */
	public void output() {
		Vector<CharacterInfo> list = getSortedCharacters();
		System.out.println("Characters from " + getSeriesName() + " " + getSeriesNumber() + ": " + list.size());
		for (int i = 0; i < list.size(); i++) {
			CharacterInfo c = list.elementAt(i);
			System.out.println(c.name + ": " + c.pages.size() + " pages, first on " + firstPage(c, false) + ", on " + pageList(c, false));
		}
	}

	/**
	 * Writes the character list as HTML to fileName, in the xmlFile.encoding encoding.
	 */
	public void createHTMLFile(String fileName) throws IOException {
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("SERIES_NAME", escape(getSeriesName()));
		values.put("SERIES_NUMBER", escape(getSeriesNumber()));

		String entry = props.getProperty("html.characterEntry", "<li>%IMAGE% %NAME%: First on %FIRST_PAGE% then %PAGE_LIST% for a total of %NUM_PAGES% pages.</li>\n");
		StringBuffer characterList = new StringBuffer();
		Vector<CharacterInfo> list = getSortedCharacters();
		for (int i = 0; i < list.size(); i++) {
			CharacterInfo c = list.elementAt(i);
			Hashtable<String, String> cValues = new Hashtable<String, String>(values);
			cValues.put("IMAGE", getImage(c.name));
			cValues.put("NAME", escape(c.name));
			cValues.put("NUM_PAGES", String.valueOf(c.pages.size()));
			cValues.put("FIRST_PAGE", firstPage(c, true));
			cValues.put("PAGE_LIST", pageList(c, true));
			cValues.put("OVERLIB_PAGE_LIST", overlibPageList(c));
			String description = descriptions.get(c.name);
			cValues.put("CHARACTER_DESCRIPTION", description == null ? "" : description);
			characterList.append(substitute(entry, cValues));
		}

		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), props.getProperty("xmlFile.encoding", "UTF-8")));
		out.print(substitute(props.getProperty("html.header", "<HTML><HEAD><TITLE>Characters from %SERIES_NAME% %SERIES_NUMBER%</TITLE></HEAD>"), values));
		values.put("CHARACTER_LIST", characterList.toString());
		out.print(substitute(props.getProperty("html.content", "<BODY><h1>Character list for %SERIES_NAME%</h1>\nThis table lists Characters from %SERIES_NAME% %SERIES_NUMBER%.\n<ul>%CHARACTER_LIST%</ul>\n</BODY>"), values));
		values.remove("CHARACTER_LIST");
		out.print(substitute(props.getProperty("html.footer", "</HTML>"), values));
		out.close();
	}

	/**
	 * An IMG tag for the character's image, or "(No image)".  The image is the file in
	 * characterDirectory named after the character, spaces made '_', ending .gif, .jpg or .png.
	 * Its source is characterWebDirectory plus the file name, or a file: URL when that is unset.
	 */
	String getImage(String name) {
		String dir = props.getProperty("characterDirectory");
		if (dir == null)
			return "(No image)";
		String base = name.replace(' ', '_');
		String[] extensions = { ".gif", ".jpg", ".png" };
		for (int i = 0; i < extensions.length; i++) {
			File f = new File(dir, base + extensions[i]);
			if (f.exists()) {
				String web = props.getProperty("characterWebDirectory");
				String src = (web != null) ? web + f.getName() : f.toURI().toString();
				return "<img src=\"" + escape(src) + "\" alt=\"" + escape(name) + "\">";
			}
		}
		return "(No image)";
	}

	// "Vol. 01 page 3", or "page 3" when the volume has no label.
	String firstPage(CharacterInfo c, boolean html) {
		Page p = c.pages.firstElement();
		String label = p.volume.getLabel();
		String prefix = "".equals(label) ? "" : "Vol. " + (html ? escape(label) : label) + " ";
		return prefix + "page " + pageText(p, html);
	}

	// "Vol. 01: 3, 5; Vol. 02: 1", pages grouped by volume.
	String pageList(CharacterInfo c, boolean html) {
		StringBuffer sb = new StringBuffer();
		Volume last = null;
		for (int i = 0; i < c.pages.size(); i++) {
			Page p = c.pages.elementAt(i);
			if (p.volume != last) {
				if (last != null)
					sb.append("; ");
				String label = p.volume.getLabel();
				if (!"".equals(label))
					sb.append("Vol. ").append(html ? escape(label) : label).append(": ");
				last = p.volume;
			}
			else
				sb.append(", ");
			sb.append(pageText(p, html));
		}
		return sb.toString();
	}

	// One Overlib popup link per volume, the popup holding that volume's pages.
	String overlibPageList(CharacterInfo c) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < c.pages.size()) {
			Volume v = c.pages.elementAt(i).volume;
			StringBuffer pages = new StringBuffer();
			for (; i < c.pages.size() && c.pages.elementAt(i).volume == v; i++)
				pages.append(pages.length() == 0 ? "" : ", ").append(pageText(c.pages.elementAt(i), true));
			String caption = "".equals(v.getLabel()) ? "Pages" : "Vol. " + escape(v.getLabel());
			if (sb.length() > 0)
				sb.append(" ");
			sb.append("<a href=\"javascript:void(0);\" onmouseover=\"return overlib('")
				.append(escape(escapeJavaScript(pages.toString())))
				.append("', STICKY, MOUSEOFF, CAPTION, '")
				.append(escape(escapeJavaScript(caption)))
				.append("');\" onmouseout=\"return nd();\">")
				.append(caption)
				.append("</a>");
		}
		return sb.toString();
	}

	/**
	 * The page number, linked to its HTML page when linkPages is set: linkPages with %01%
	 * ("0" when the volume is below 10), %02% ("0" when below 100) and %SERIES_NUMBER%
	 * (the volume number) filled in, then "page<number>.html", as GMAOHTMLExport names pages.
	 */
	String pageText(Page p, boolean html) {
		String number = (p.number == null) ? "?" : p.number;
		String link = props.getProperty("linkPages");
		if (!html)
			return number;
		if (link == null || p.number == null)
			return escape(number);

		int vol = -1;
		String seriesNumber = p.volume.seriesNumber;
		if (p.volume.number != null)
			vol = p.volume.number.intValue();
		else {
			try {
				vol = Integer.parseInt(seriesNumber);
			} catch (NumberFormatException nfe) {
			}
		}
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("01", (vol >= 0 && vol < 10) ? "0" : "");
		values.put("02", (vol >= 0 && vol < 100) ? "0" : "");
		values.put("SERIES_NUMBER", vol >= 0 ? String.valueOf(vol) : seriesNumber);
		String href = substitute(link, values) + "page" + p.number + ".html";
		return "<a href=\"" + escape(href) + "\">" + escape(number) + "</a>";
	}

	/**
	 * Replaces each %KEY% in template with its value, in a single pass, so text put in is
	 * not substituted again.  Unknown keys are left as they are.
	 */
	static String substitute(String template, Hashtable<String, String> values) {
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static String escape(String s) {
		return GMAOHTMLExport.escapeXMLCharacters(s);
	}

	// For text inside a single quoted JavaScript string.
	static String escapeJavaScript(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
	}
}
