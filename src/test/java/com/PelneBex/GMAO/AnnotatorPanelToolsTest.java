package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The toolbar's tools, through AnnotatePanel as GMAO builds it. */
class AnnotatorPanelToolsTest {
	@TempDir
	Path dir;
	GMAOGUI gui;
	AnnotatePanel ap;
	AnnotatorPanel pad;

	@BeforeEach
	void open() throws Exception {
		gui = openSample(settings(), dir);
		ap = gui.getAnnotatePanel();
		pad = ap.annPanel;
	}

	Annotation last() {
		return (Annotation) pad.getAnnotations().lastElement();
	}

	@Test
	void rectangleAndOvalTakeTwoClicks() throws Exception {
		run(() -> ap.setToolbarButton("rectangle"));
		press(pad, 60, 200, 1);
		assertEquals(2, pad.getAnnotations().size());
		press(pad, 10, 170, 1);
		assertEquals(new Rectangle2D.Double(10, 170, 50, 30), last().getOriginalShape());
		assertTrue(pad.getChanges().contains(last()));

		run(() -> ap.setToolbarButton("oval"));
		press(pad, 250, 10, 1);
		press(pad, 300, 40, 1);
		assertEquals(new Ellipse2D.Double(250, 10, 50, 30), last().getOriginalShape());
	}

	@Test
	void polygonClosesOnDoubleClickAndBackspaceRemovesThePoint() throws Exception {
		run(() -> ap.setToolbarButton("polygon"));
		press(pad, 210, 20, 1);
		press(pad, 300, 20, 1);
		press(pad, 300, 100, 1);
		press(pad, 390, 140, 1);
		run(() -> pad.dispatchEvent(new KeyEvent(pad, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
				KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED)));
		press(pad, 300, 100, 2);
		assertEquals(3, pad.getAnnotations().size());
		GeneralPath poly = (GeneralPath) last().getOriginalShape();
		int points = 0;
		for (PathIterator pi = poly.getPathIterator(null); !pi.isDone(); pi.next())
			if (pi.currentSegment(new double[6]) != PathIterator.SEG_CLOSE)
				points++;
		assertEquals(3, points);
		assertEquals(new Rectangle(210, 20, 90, 80), poly.getBounds());
	}

	@Test
	void clickSelectsEraseDeletesMoveMoves() throws Exception {
		Annotation oval = (Annotation) pad.getAnnotations().get(0);
		press(pad, 100, 90, 1);
		assertSame(oval, ap.annInfoPanel.getAnnotation());

		run(() -> ap.setToolbarButton("move"));
		press(pad, 100, 90, 1);
		press(pad, 120, 100, 1);
		assertEquals(new Rectangle(50, 45, 160, 110), oval.getOriginalShape().getBounds());
		assertTrue(oval.getOriginalShape() instanceof Ellipse2D.Double);
		assertTrue(pad.getChanges().contains(oval));

		run(() -> ap.setToolbarButton("erase"));
		press(pad, 300, 200, 1);
		assertEquals(1, pad.getAnnotations().size());
		assertSame(oval, pad.getAnnotations().get(0));
		assertEquals(2, pad.getChanges().size());
	}

	@Test
	void eyedropperColoursTheSelectedBubble() throws Exception {
		press(pad, 300, 200, 1);
		Annotation rect = (Annotation) pad.getAnnotations().get(1);
		run(() -> ap.setToolbarButton("eyedropper"));
		press(pad, 250, 20, 1);
		assertEquals(new Color(0xc8c8c8), ap.getColorInfoPanel().getForegroundColor());
		assertEquals(new Color(0xc8c8c8), rect.getTextColor().getColor());
		assertEquals(Color.white, rect.getBackgroundColor().getColor());
		assertTrue(rect.getUserSetColors());
	}

	@Test
	void hideBubblesTogglesOutlines() throws Exception {
		run(() -> ap.setToolbarButton("Hide Bubbles"));
		assertEquals("false", gui.props.getProperty("drawAnnotationOutlines"));
		run(() -> ap.setToolbarButton("Show Bubbles"));
		assertEquals("true", gui.props.getProperty("drawAnnotationOutlines"));
	}

	@Test
	void zoomScalesPageAndClicksAndHundredRestores() throws Exception {
		run(() -> ap.zoomLevel.setSelectedItem("50%"));
		for (int i = 0; i < 40 && pad.getImageWidth() != 200; i++)
			settle();
		assertEquals(200, pad.getImageWidth());
		Annotation oval = (Annotation) pad.getAnnotations().get(0);
		assertEquals(new Rectangle(15, 17, 80, 56), oval.getShape().getBounds());

		run(() -> ap.setToolbarButton("rectangle"));
		press(pad, 5, 85, 1);
		press(pad, 30, 100, 1);
		assertEquals(new Rectangle2D.Double(10, 170, 50, 30), last().getOriginalShape());

		run(() -> ap.zoomLevel.setSelectedItem("100%"));
		for (int i = 0; i < 40 && pad.getImageWidth() != 400; i++)
			settle();
		assertEquals(400, pad.getImageWidth());
		assertEquals(oval.getOriginalShape().getBounds(), oval.getShape().getBounds());
	}

	@Test
	void newPageDropsTheBubblesOfTheOldOne() throws Exception {
		run(() -> pad.setBackgroundImageOnly(ap.getBackgroundImage()));
		assertEquals(2, pad.getAnnotations().size());
		run(() -> pad.setBackground(ap.getBackgroundImage()));
		assertEquals(0, pad.getAnnotations().size());
	}

	@Test
	void magicWandTracesABubble() throws Exception {
		BufferedImage page = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, 300, 200);
		g.setColor(Color.white);
		g.fill(new Ellipse2D.Double(50, 40, 200, 120));
		g.dispose();
		ImageIcon icon = new ImageIcon(page);
		run(() -> {
			ap.theBackground = icon;
			pad.setBackground(icon);
			ap.setToolbarButton("autoPoly");
		});
		press(pad, 60, 100, 1);
		for (int i = 0; i < 200 && pad.getAnnotations().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals("Completed polygon.", ap.autoPoly.getFinishState());
		Rectangle traced = last().getOriginalShape().getBounds();
		assertTrue(Math.abs(traced.x - 50) <= 8 && Math.abs(traced.y - 40) <= 8, "traced " + traced);
		assertTrue(Math.abs(traced.width - 200) <= 16 && Math.abs(traced.height - 120) <= 16, "traced " + traced);
	}
}
