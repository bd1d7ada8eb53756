/*
 * Sets each per-bubble setting on the sample's first bubble and adds a bubble shaped by an Area.
 * It then checks that a text description of all bubbles stays the same after switching to another
 * page and back, after saving and reopening the file, and after writing the page with
 * getPageXMLString and displaying that XML again. describe flattens one bubble into a line, and
 * describeAll joins the lines in list order, so a reordered or lost bubble also shows as a
 * difference.
 */
package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.PelneBex.common.ColorOrGradient;
import com.PelneBex.GMAO.filter.FilterState;
import com.PelneBex.GMAO.filter.OutlineFontFilterState;
import com.PelneBex.GMAO.filter.ShadowFilterState;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Date;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Every bubble setting comes back the same after a page change, a save and a reopen. */
class BubbleSettingsRoundTripTest {
	@TempDir
	Path dir;

	/**
	 * Colours go into the line only when they are user-set, filters through their own persisted
	 * strings, and note dates in whole seconds, so only stored settings are compared.
	 */
	static String describe(Annotation a) {
		StringBuilder sb = new StringBuilder();
		sb.append(a.getBubbleID()).append(' ').append(a.getOriginalShape().getClass().getSimpleName()).append(' ')
				.append(a.getOriginalShape().getBounds()).append(" rot ").append(a.getRadianRotation())
				.append(" v ").append(a.getVerticalJustification()).append(' ').append(a.getForcedTextVerticalStartLocation())
				.append(" h ").append(a.getHorizontalJustification()).append(" lh ").append(a.getExtraLineHeight())
				.append(' ').append(a.getUserLineHeightSet()).append(" font ").append(a.getUserFontFamily()).append(' ')
				.append(a.getUserFontSize()).append(a.getUserFontBold()).append(a.getUserFontItalic());
		if (a.getUserSetColors())
			sb.append(" colours ").append(a.getBackgroundColor().getAttributeText()).append(' ')
					.append(a.getOutlineColor().getAttributeText()).append(' ').append(a.getTextColor().getAttributeText())
					.append(' ').append(a.getAlphaComposite().getAlpha());
		for (int i = 0; i < a.getFilterList().size(); i++)
			sb.append(" filter ").append(((FilterState) a.getFilterList().get(i)).persistToString());
		for (Object o : a.getNotes()) {
			Note n = (Note) o;
			sb.append(" note ").append(n.getTranslationID()).append(' ').append(n.getAnnotator().getID()).append(' ')
					.append(n.getCustomFieldValue("Language")).append(' ').append(n.getCustomFieldValue("Character"))
					.append(' ').append(n.getDate().getTime() / 1000).append(' ').append(n.getNote());
		}
		return sb.toString();
	}

	static String describeAll(AnnotatorPanel pad) {
		StringBuilder sb = new StringBuilder();
		for (Object o : pad.getAnnotations())
			sb.append(describe((Annotation) o)).append('\n');
		return sb.toString();
	}

	@Test
	void everySettingSurvivesPageChangeSaveAndReopen() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		AnnotatorPanel pad = gui.getAnnotatePanel().annPanel;
		Annotation a = (Annotation) pad.getAnnotations().get(0);
		run(() -> {
			a.setBubbleID(4711);
			a.setRadianRotation(0.25);
			a.setForcedTextVerticalStartLocation(12);
			a.setHorizontalJustification(Annotation.HORIZONTAL_RIGHT);
			a.setExtraLineHeight(3);
			a.setUserFont(new Font("Serif", Font.BOLD | Font.ITALIC, 17));
			// A cyclic gradient background, which goes through ColorOrGradient's "gradient,..."
			// text form rather than a single integer.
			a.setBackgroundColor(new ColorOrGradient(new GradientPaint(0, 0, Color.yellow, 40, 30, Color.pink, true)));
			a.setOutlineColor(new ColorOrGradient(Color.red));
			a.setTextColor(new ColorOrGradient(Color.blue));
			a.setAlphaComposite(0.5f);
			DefaultListModel filters = new DefaultListModel();
			// The same filter list is given to both bubbles, so each filter kind is described
			// twice.
			filters.addElement(new ShadowFilterState(4, 0.5f, 3, 2, Color.gray, 1));
			filters.addElement(new OutlineFontFilterState(2, new ColorOrGradient(Color.green), 1, 1, 0.75f));
			a.setFilterList(filters);
			Note n = a.getNote(0);
			n.setTranslationID(99);
			n.setDate(new Date(1765000000000L));

			// The union of a rectangle and a circle, a shape that is neither a rectangle nor an
			// ellipse. The check at index 2 below requires it to come back as an Area.
			Area area = new Area(new Rectangle(220, 20, 100, 60));
			area.add(new Area(new Ellipse2D.Double(300, 40, 60, 60)));
			Annotation areaBubble = new Annotation(area, gui.props, pad);
			areaBubble.setVerticalJustification(Annotation.VERTICAL_BOTTOM);
			areaBubble.setUserFont(new Font("Serif", Font.PLAIN, 15));
			areaBubble.setTextColor(new ColorOrGradient(Color.magenta));
			areaBubble.setFilterList(filters);
			Note an = new Note("Area text", 1);
			an.setAnnotator(new Annotator("tester", "Tester"));
			an.setCustomFieldValue("Language", "English");
			an.setCustomFieldValue("Character", "Urumi");
			areaBubble.addNote(an);
			pad.addAnnotation(areaBubble);
		});
		String before = describeAll(pad);

		Element page1 = gui.getXMLPanel().getCurrentPage();
		// The second Page element of the document. Selecting it and then the first page again
		// makes the first page's bubbles load anew.
		Element page2 = (Element) gui.getDocument().getElementsByTagName("Page").item(1);
		run(() -> gui.getXMLPanel().selectPage(page2));
		run(() -> gui.getXMLPanel().selectPage(page1));
		settle();
		assertEquals(before, describeAll(pad));

		File saved = dir.resolve("saved.xml").toFile();
		run(() -> gui.saveFile(saved));
		run(() -> gui.openFile(saved));
		settle();
		assertEquals(before, describeAll(pad));
		assertTrue(((Annotation) pad.getAnnotations().get(2)).getOriginalShape() instanceof Area);

		// The page as getPageXMLString writes it reads back the same
		AnnotatePanel ap = gui.getAnnotatePanel();
		// The page's XML is parsed into a separate document, and its root is moved into a fragment
		// because displayNewPage takes a DocumentFragment.
		String xml = call(() -> ap.getPageXMLString("page1.png", "1"));
		Document page = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		DocumentFragment frag = page.createDocumentFragment();
		frag.appendChild(page.getDocumentElement());
		run(() -> ap.displayNewPage(frag));
		settle();
		assertEquals(before, describeAll(pad));
	}
}
