/*
 * Exercises the toolbar tools of the AnnotatePanel that openSample builds. The tests cover
 * rectangle, oval and polygon drawing, selection, moving, erasing, the eyedropper, hiding
 * outlines, zoom, a page change and the magic wand. A fresh window on the sample is opened before
 * every test, and its 400x300 page starts with two bubbles: an oval at index 0 and a rectangle at
 * index 1. Mouse input goes through press at panel coordinates, and the zoomed tests expect it to
 * be mapped back to page coordinates.
 */
package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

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

	/**
	 * The most recently added bubble, which is where each drawing tool puts its result.
	 */
	Annotation last() {
		return (Annotation) pad.getAnnotations().lastElement();
	}

	@Test
	void rectangleAndOvalTakeTwoClicks() throws Exception {
		run(() -> ap.setToolbarButton("rectangle"));
		// The first click only anchors the shape, so there are still two bubbles. The second click
		// at (10,170) gives x 10 and y 170 from the smaller coordinates, with width 60-10=50 and
		// height 200-170=30, so the corners may be clicked in either order.
		press(pad, 60, 200, 1);
		assertEquals(2, pad.getAnnotations().size());
		press(pad, 10, 170, 1);
		assertEquals(new Rectangle2D.Double(10, 170, 50, 30), last().getOriginalShape());
		assertTrue(pad.getChanges().contains(last()));

		run(() -> ap.setToolbarButton("oval"));
		// From (250,10) to (300,40), giving an oval of 50x30.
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
		// Backspace drops the last point, (390,140). The double-click on (300,100) then closes the
		// path without adding a point, leaving three points that span 210..300 by 20..100, that
		// is, bounds of 90x80.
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
		// A plain click inside the oval selects it into the information panel.
		press(pad, 100, 90, 1);
		assertSame(oval, ap.annInfoPanel.getAnnotation());

		run(() -> ap.setToolbarButton("move"));
		// Dragging from (100,90) to (120,100) moves the oval by (+20,+10), so its 30,35 160x110
		// bounds become 50,45 at the same size, and it stays an Ellipse2D.
		press(pad, 100, 90, 1);
		press(pad, 120, 100, 1);
		assertEquals(new Rectangle(50, 45, 160, 110), oval.getOriginalShape().getBounds());
		assertTrue(oval.getOriginalShape() instanceof Ellipse2D.Double);
		assertTrue(pad.getChanges().contains(oval));

		run(() -> ap.setToolbarButton("erase"));
		// Erasing at (300,200) removes the rectangle. Both the moved oval and the erased rectangle
		// are then among the changes, making two.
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
		// The bubble selected first stays selected. The page pixel at (250,20) becomes the
		// foreground colour and that bubble's text colour, its background is set to white, and it
		// is marked as having user-set colours.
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
		ImageIcon page = ap.pageImage;
		assertSame(page, ap.getBackgroundImage(), "a page loaded at 100% is scaled");
		ap.imageCache.clear();	// The cache watcher may evict the page on screen
		run(() -> ap.zoomLevel.setSelectedItem("50%"));
		// Scaling finishes asynchronously, so the test settles up to 40 times until the page
		// reaches 50% of 400, which is 200.
		for (int i = 0; i < 40 && pad.getImageWidth() != 200; i++)
			settle();
		assertEquals(200, pad.getImageWidth());
		Annotation oval = (Annotation) pad.getAnnotations().get(0);
		// Halved, the oval's 30,35 160x110 becomes 15,17.5 to 95,72.5, and getBounds rounds this
		// out to 15,17 80x56.
		assertEquals(new Rectangle(15, 17, 80, 56), oval.getShape().getBounds());
		// Asking for changes when there are none leaves the bubbles at the zoom
		run(() -> pad.clearChanges());
		// With no changes, createDomChanges returns null and must not reset the bubbles to page
		// scale.
		assertNull(call(() -> ap.createDomChanges(gui.getDocument())));
		assertEquals(new Rectangle(15, 17, 80, 56), oval.getShape().getBounds());

		run(() -> ap.setToolbarButton("rectangle"));
		// At 50%, panel points (5,85) and (30,100) map to page points (10,170) and (60,200),
		// giving the same rectangle as at 100%.
		press(pad, 5, 85, 1);
		press(pad, 30, 100, 1);
		assertEquals(new Rectangle2D.Double(10, 170, 50, 30), last().getOriginalShape());

		run(() -> ap.zoomLevel.setSelectedItem("Fit Window"));
		Dimension view = ap.scrollPane.getViewport().getExtentSize();
		// Fit Window takes the smaller whole percentage that fits both ways; for example, a
		// 600x450 viewport gives min(150,150)=150.
		int fit = Math.min(view.width * 100 / 400, view.height * 100 / 300);
		assertEquals(fit, ap.currentImageScale);
		for (int i = 0; i < 40 && pad.getImageWidth() != 400 * fit / 100; i++)
			settle();

		run(() -> ap.zoomLevel.setSelectedItem("100%"));
		assertSame(page, ap.getBackgroundImage());
		assertEquals(400, pad.getImageWidth());
		// Back at 100%, the same image object is shown and each bubble's drawn shape matches its
		// stored shape.
		assertEquals(oval.getOriginalShape().getBounds(), oval.getShape().getBounds());
	}

	@Test
	void newPageDropsTheBubblesOfTheOldOne() throws Exception {
		// setBackgroundImageOnly keeps the page's two bubbles, while setBackground treats the
		// image as a new page and empties the list.
		run(() -> pad.setBackgroundImageOnly(ap.getBackgroundImage()));
		assertEquals(2, pad.getAnnotations().size());
		run(() -> pad.setBackground(ap.getBackgroundImage()));
		assertEquals(0, pad.getAnnotations().size());
	}

	@Test
	void magicWandTracesTheBubbleClickedWhileZoomed() throws Exception {
		run(() -> ap.zoomLevel.setSelectedItem("50%"));
		for (int i = 0; i < 40 && pad.getImageWidth() != 200; i++)
			settle();
		// At 50%, the panel click (20,45) is page point (40,90), just right of the oval's left
		// wall at x 30.
		run(() -> ap.setToolbarButton("autoPoly"));
		press(pad, 20, 45, 1);	// inside the page's oval (30,35 160x110), near its left wall
		// Tracing runs off the event thread, so the test waits up to 200 times 50 ms for a third
		// bubble. The traced bounds may then differ from the oval by 8 px in position and 16 px in
		// size.
		for (int i = 0; i < 200 && pad.getAnnotations().size() == 2; i++)
			Thread.sleep(50);
		assertEquals("Completed polygon.", ap.autoPoly.getFinishState());
		Rectangle traced = last().getOriginalShape().getBounds();
		assertTrue(Math.abs(traced.x - 30) <= 8 && Math.abs(traced.y - 35) <= 8, "traced " + traced);
		assertTrue(Math.abs(traced.width - 160) <= 16 && Math.abs(traced.height - 110) <= 16, "traced " + traced);

		// A stuck trace goes on from the point clicked, in page coordinates
		Point[] from = new Point[1];
		// requestUserIntervention blocks its own thread until a click. The prompt is dismissed
		// first, and the click at panel (30,40) under 50% zoom must come back as page point
		// (60,80).
		Thread stuck = new Thread(() -> from[0] = ap.autoPolyControl.requestUserIntervention());
		stuck.start();
		JDialog told = waitForDialog("Please click a point!");
		run(() -> told.dispose());
		run(() -> pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, 30, 40, 1, false, MouseEvent.BUTTON1)));
		stuck.join(5000);
		assertEquals(new Point(60, 80), from[0]);
	}

	@Test
	void magicWandDisplayDrawsInsideItsPanel() throws Exception {
		// A 10x10 red page is shown on a 100x100 display painted through a graphics object shifted
		// by (50,40). Screen pixel (65,55) is display point (15,15) and must be red, while (5,5),
		// outside the display, must not be.
		BufferedImage page = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = page.createGraphics();
		pg.setColor(Color.red);
		pg.fillRect(0, 0, 10, 10);
		AutoPolygon wand = call(() -> new AutoPolygon(page, pad));
		AutoPolyVisualizer display = new AutoPolyVisualizer(page, wand);
		display.setSize(100, 100);
		BufferedImage screen = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.translate(50, 40);	// the panel's place in its window
		run(() -> display.paintComponent(g));
		assertEquals(Color.red.getRGB(), screen.getRGB(65, 55));
		assertNotEquals(Color.red.getRGB(), screen.getRGB(5, 5));
	}
}
