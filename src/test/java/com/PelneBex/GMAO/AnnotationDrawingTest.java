/*
 * Draws Annotation bubbles onto a blank 300x220 image and checks the pixels. The tests check that
 * wrapped text stays inside its oval, that the background setting decides the fill, and that of
 * several notes only the one matching the display annotator and language is drawn. settings
 * supplies the properties each Annotation is built with, and note builds a note carrying a
 * Language custom field and an annotator. render and pixels turn an Annotation into ARGB arrays,
 * so two drawings can be compared whole instead of by text position.
 */
package com.PelneBex.GMAO;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class AnnotationDrawingTest {

	/**
	 * The two display.* keys name the annotator and language whose note a bubble should prefer;
	 * preferredAnnotatorAndLanguageNoteIsDrawn relies on them matching the French note.
	 */
	static Properties settings() {
		Properties p = new Properties();
		p.setProperty("Annotator.Annotation.bgcolor", "none");
		p.setProperty("Annotator.Annotation.fgcolor", "0");
		p.setProperty("drawAnnotationOutlines", "false");
		p.setProperty("font.name", "SansSerif");
		p.setProperty("font.size", "12");
		p.setProperty("display.Annotator", "bob");
		p.setProperty("display.AnnotationLanguage", "French");
		return p;
	}

	static Note note(String text, String author, String language) {
		Vector fields = new Vector();
		fields.add(new NoteCustomField("Language", language, true));
		Note n = new Note(text, 1, fields);
		n.setAnnotator(new Annotator(author, author));
		return n;
	}

	static BufferedImage render(Annotation a) {
		// A new TYPE_INT_ARGB image holds 0 in every pixel, so any pixel with a nonzero alpha
		// afterwards was painted by draw.
		BufferedImage img = new BufferedImage(300, 220, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		a.draw(g);
		g.dispose();
		return img;
	}

	static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	@Test
	void longNoteWrapsInsideItsOval() {
		Ellipse2D.Double oval = new Ellipse2D.Double(20, 20, 260, 180);
		Annotation a = new Annotation(oval, settings(), null);
		a.addNote(note("This is a rather long translation that can never fit on one line of the bubble, "
				+ "so it has to be wrapped over several lines, each as wide as the oval is at its height, "
				+ "and all of it must stay inside the outline of the speech bubble.", "alice", "English"));
		BufferedImage img = render(a);

		// Grown by 2 px on each side so that antialiased glyph edges touching the outline do not
		// count as ink outside the bubble.
		Ellipse2D.Double slack = new Ellipse2D.Double(oval.x - 2, oval.y - 2, oval.width + 4, oval.height + 4);
		int top = Integer.MAX_VALUE, bottom = -1;
		// Every pixel whose alpha byte (the top 8 bits) is nonzero must lie in the grown oval, and
		// the first and last such rows give the vertical extent of the text.
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) >>> 24) != 0) {
					assertTrue(slack.contains(x + 0.5, y + 0.5), "ink outside the bubble at " + x + "," + y);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
		Font f = new Font("SansSerif", Font.PLAIN, 12);
		// Line height of the same font in an antialiased, fractional-metrics context; an extent
		// above three such heights means the long note was wrapped onto several lines rather than
		// clipped to one.
		float lineHeight = f.getLineMetrics("Mg", new FontRenderContext(null, true, true)).getHeight();
		assertTrue(bottom - top > 3 * lineHeight, "text spans only " + (bottom - top) + " px");
	}

	@Test
	void backgroundMinusOneIsWhiteAndNoneIsNoFill() {
		Properties white = settings();
		white.setProperty("Annotator.Annotation.bgcolor", "-1");
		Ellipse2D.Double oval = new Ellipse2D.Double(20, 20, 260, 180);
		// The centre (150,110) of the oval spanning 20..280 by 20..200 is inside the fill: "-1"
		// gives opaque white 0xffffffff, while "none" leaves the pixel at 0.
		assertEquals(0xffffffff, render(new Annotation(oval, white, null)).getRGB(150, 110));
		assertEquals(0, render(new Annotation(oval, settings(), null)).getRGB(150, 110));
	}

	@Test
	void preferredAnnotatorAndLanguageNoteIsDrawn() {
		Ellipse2D.Double oval = new Ellipse2D.Double(20, 20, 260, 180);
		Annotation both = new Annotation(oval, settings(), null);
		both.addNote(note("Hello there, how are you?", "alice", "English"));
		both.addNote(note("Bonjour, comment allez-vous ?", "bob", "French"));
		Annotation onlyB = new Annotation(oval, settings(), null);
		onlyB.addNote(note("Bonjour, comment allez-vous ?", "bob", "French"));
		Annotation onlyA = new Annotation(oval, settings(), null);
		onlyA.addNote(note("Hello there, how are you?", "alice", "English"));

		// The bubble holding both notes must look exactly like the one holding only the preferred
		// note, and differ from the other note alone, so the choice does not depend on which note
		// was added first.
		int[] drawn = pixels(render(both));
		assertArrayEquals(pixels(render(onlyB)), drawn);
		assertFalse(Arrays.equals(pixels(render(onlyA)), drawn));
	}
}
