/*
 * Exercises the outputs made from the opened sample manga: the HTML pages with image maps, the
 * rendered page image with its footer lines, and the character list built from a saved file. Each
 * test opens a fresh copy of the sample in its own temporary directory and drives the window on
 * the Swing thread. The image test also changes settings on the same Properties object the window
 * was built with, and expects the next export to follow them.
 */
package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ExportTest {
	@TempDir
	Path dir;

	@Test
	void htmlPagesHoldTheBubblesAndTranslations() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		File out = dir.resolve("html").toFile();
		run(() -> gui.exportHTML(out));
		String page1 = new String(Files.readAllBytes(new File(out, "page1.html").toPath()), "UTF-8");
		// The first bubble of page 1 must appear as an image-map area whose coords give left, top,
		// right and bottom.
		assertTrue(page1.contains("shape=\"rect\" coords=\"230,160,370,270\""), page1);
		assertTrue(page1.contains("greatest teacher ever!"));
		assertTrue(page1.contains("BAM!"));
		assertTrue(new File(out, "contents.html").exists());
	}

	/**
	 * Scans rows fromY up to, but not including, toY and reports whether any pixel, with alpha
	 * masked off, is not black; this tells a drawn footer line from an empty strip.
	 */
	static boolean inked(BufferedImage bi, int fromY, int toY) {
		for (int y = fromY; y < toY; y++)
			for (int x = 0; x < bi.getWidth(); x++)
				if ((bi.getRGB(x, y) & 0xffffff) != 0)
					return true;
		return false;
	}

	@Test
	void pageImageCarriesVanityLineAndTranslatorNotes() throws Exception {
		Properties props = settings();
		props.setProperty("imageEncoder", "PNG");
		props.setProperty("vanityString", "Scanlated with GMAO");
		GMAOGUI gui = openSample(props, dir);
		// item(1) is the second Page element in document order.
		Element page2 = (Element) gui.getDocument().getElementsByTagName("Page").item(1);
		run(() -> gui.getXMLPanel().selectPage(page2));
		settle();
		// A selected bubble (blue dashes) and a rectangle being drawn (red) are marks of the screen only
		AnnotatorPanel pad = gui.getAnnotatePanel().annPanel;
		// A press at (250,100) selects the bubble there; then the rectangle tool starts a shape at
		// (20,20) and a move to (120,120) leaves it half drawn.
		press(pad, 250, 100, 1);
		run(() -> gui.getAnnotatePanel().setToolbarButton("rectangle"));
		press(pad, 20, 20, 1);
		run(() -> pad.mouseMoved(new MouseEvent(pad, MouseEvent.MOUSE_MOVED, 0, 0, 120, 120, 0, false)));
		File png = dir.resolve("page2.png").toFile();
		run(() -> gui.writePageImage(png));
		BufferedImage bi = ImageIO.read(png);
		// Only the top 300 rows, the page itself, are checked for pure blue or pure red pixels.
		for (int rgb : bi.getRGB(0, 0, bi.getWidth(), 300, null, 0, bi.getWidth()))
			assertTrue((rgb & 0xffffff) != 0x0000ff && (rgb & 0xffffff) != 0xff0000, "editing mark exported");
		// The width stays the page's 400, while the height must exceed 300 by more than the 15-row
		// vanity strip, leaving room for the notes below it.
		assertEquals(400, bi.getWidth());
		assertTrue(bi.getHeight() > 300 + 15, "no room for translator notes: " + bi.getHeight());
		assertTrue(inked(bi, 300, 315), "vanity line");
		assertTrue(inked(bi, 315, bi.getHeight()), "translator notes");

		// With the annotation language switched, no notes of that language are expected, so only
		// the vanity strip is added: 300 + 15 = 315.
		props.setProperty("display.AnnotationLanguage", "French");
		run(() -> gui.writePageImage(png));
		assertEquals(315, ImageIO.read(png).getHeight());
	}

	@Test
	void characterDescriptionsAreSavedAndListed() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		File saved = dir.resolve("described.xml").toFile();
		run(() -> {
			gui.setCharacterDescription("Eikichi", "A former gang leader who becomes a teacher.");
			gui.saveFile(saved);
		});
		// CharacterList is passed to the SAX parser as its handler; parsing the saved file fills
		// it, and createHTMLFile fills %NAME% and %CHARACTER_DESCRIPTION% in the
		// html.characterEntry template for each character.
		CharacterList list = new CharacterList(new Properties());
		list.props.setProperty("html.characterEntry", "<li>%NAME%: %CHARACTER_DESCRIPTION%</li>");
		SAXParserFactory.newInstance().newSAXParser().parse(saved, list);
		File html = dir.resolve("characters.html").toFile();
		list.createHTMLFile(html.getPath());
		String text = new String(Files.readAllBytes(html.toPath()), "UTF-8");
		assertTrue(text.contains("<li>Eikichi: A former gang leader who becomes a teacher.</li>"), text);
	}
}
