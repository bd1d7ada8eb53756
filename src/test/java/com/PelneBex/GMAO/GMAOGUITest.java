/*
 * Drives the main window through whole-document tasks: moving between pages keeps each page's
 * bubbles, saving and reopening repeats them, the tree view has a compressed and a full form, Web
 * Start loads the page image through the JNLP services, and settings are written back to a file.
 * describe turns a page's annotation Vector into one string, so a state before and after can be
 * compared with a single assertEquals. Every action on Swing components goes through run, followed
 * by settle where queued events must finish first.
 */
package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import javax.jnlp.ClipboardService;
import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class GMAOGUITest {
	@TempDir
	Path dir;

	/**
	 * One line per annotation: the bounds of its original shape, then for each note the annotator
	 * ID, Language and Character fields and the text, each ended by a semicolon. The order follows
	 * the Vector, so reordering bubbles changes the string.
	 */
	static String describe(Vector annotations) {
		StringBuilder sb = new StringBuilder();
		for (Object o : annotations) {
			Annotation a = (Annotation) o;
			sb.append(a.getOriginalShape().getBounds()).append(':');
			for (Object n : a.getNotes()) {
				Note note = (Note) n;
				sb.append(note.getAnnotator().getID()).append('/').append(note.getCustomFieldValue("Language")).append('/')
						.append(note.getCustomFieldValue("Character")).append('/').append(note.getNote()).append(';');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	@Test
	void pagesKeepTheirBubblesAndSavingReopensTheSame() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		AnnotatePanel ap = gui.getAnnotatePanel();
		AnnotatorPanel pad = ap.annPanel;
		assertEquals(2, pad.getAnnotations().size());
		assertEquals(400, pad.getImageWidth());
		// After pack the note panel must get at least its preferred width.
		assertTrue(gui.annInfoPanel.getWidth() >= gui.annInfoPanel.getPreferredSize().width, "note panel cut off");

		run(() -> ap.setToolbarButton("rectangle"));
		// With the rectangle tool, the press at (20,200) starts a shape and the press at (120,280)
		// completes it, adding it last to the annotation list.
		press(pad, 20, 200, 1);
		press(pad, 120, 280, 1);
		Annotation drawn = (Annotation) pad.getAnnotations().lastElement();
		Note note = new Note("Hello there", 1);
		note.setAnnotator(new Annotator("tester", "Tester"));
		note.setCustomFieldValue("Language", "English");
		note.setCustomFieldValue("Character", "Kanzaki");
		drawn.addNote(note);
		String before = describe(pad.getAnnotations());

		Element page1 = gui.getXMLPanel().getCurrentPage();
		Element page2 = (Element) gui.getDocument().getElementsByTagName("Page").item(1);
		// Leaving page 1 must write its bubbles, with the added note, back to the document, so
		// returning rebuilds the same describe string.
		run(() -> gui.getXMLPanel().selectPage(page2));
		settle();
		assertEquals(1, pad.getAnnotations().size());
		run(() -> gui.getXMLPanel().selectPage(page1));
		settle();
		assertEquals(before, describe(pad.getAnnotations()));
		// The page records the image's pixel width, 400, as XResolution.
		assertEquals("400", page1.getAttribute("XResolution"));

		File saved = dir.resolve("saved.xml").toFile();
		run(() -> gui.saveFile(saved));
		run(() -> gui.openFile(saved));
		settle();
		assertEquals(before, describe(pad.getAnnotations()));
		File again = dir.resolve("again.xml").toFile();
		run(() -> gui.saveFile(again));
		// Saving the reopened document must give exactly the same text, so a load and save round
		// trip loses and reorders nothing.
		assertEquals(Files.readString(saved.toPath()), Files.readString(again.toPath()));
	}

	@Test
	void treeListsOnlyChaptersAndPagesWhenCompressed() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		javax.swing.tree.TreeModel model = gui.getXMLPanel().tree.getModel();
		// In the compressed view the root has one child, the chapter, whose second child is
		// labelled "Page 2".
		Object chapter = model.getChild(model.getRoot(), 0);
		assertEquals(1, model.getChildCount(model.getRoot()));
		assertEquals("Page 2", model.getChild(chapter, 1).toString());

		java.util.Properties full = settings();
		full.setProperty("compressXMLTreeView", "false");
		GMAOGUI fullGui = openSample(full, dir);
		javax.swing.tree.TreeModel fullModel = fullGui.getXMLPanel().tree.getModel();
		// With compressXMLTreeView off, three nodes sit directly under the root.
		assertEquals(3, fullModel.getChildCount(fullModel.getRoot()));

		// Page 1's bubbles are written back on leaving it; a bubble's node still shows its page
		XMLPanel xp = fullGui.getXMLPanel();
		Element page1 = xp.getCurrentPage();
		run(() -> xp.selectPage((Element) fullGui.getDocument().getElementsByTagName("Page").item(1)));
		settle();
		// The bubble is page 1's first child node; selecting it must make page 1 the current page
		// again.
		javax.swing.tree.DefaultMutableTreeNode bubble = (javax.swing.tree.DefaultMutableTreeNode) xp.findNode(page1).getChildAt(0);
		run(() -> xp.tree.setSelectionPath(new javax.swing.tree.TreePath(bubble.getPath())));
		settle();
		assertSame(page1, xp.getCurrentPage());
	}

	@Test
	void webStartPageImageIsSizedAndCached() throws Exception {
		Properties props = settings();
		props.setProperty("IsJNLPApplication", "true");
		// The Web Start host's clipboard and file-open services; the user picks the page asked for
		ClassLoader cl = getClass().getClassLoader();
		// One proxy serves both service interfaces; only openFileDialog returns something, a
		// FileContents proxy whose every method answers with a new stream of page1.png, and every
		// other call returns null.
		Object services = Proxy.newProxyInstance(cl, new Class[] { ClipboardService.class, FileOpenService.class },
				(o, m, a) -> m.getName().equals("openFileDialog") ? Proxy.newProxyInstance(cl, new Class[] { FileContents.class },
						(o2, m2, a2) -> new FileInputStream(new File(IMAGES, "page1.png"))) : null);
		// Every lookup, whatever name is asked, gets the same proxy.
		ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
			public Object lookup(String name) {
				return services;
			}

			public String[] getServiceNames() {
				return new String[] { "javax.jnlp.ClipboardService", "javax.jnlp.FileOpenService" };
			}
		});
		// Opening blocks on a modal "Confirm Image File" dialog, so a helper thread waits for it
		// and closes it; its failures are swallowed, leaving the asserts below to report.
		new Thread(() -> {
			try {
				JDialog told = waitForDialog("Confirm Image File");
				run(() -> told.dispose());
			} catch (Exception e) {
			}
		}).start();
		GMAOGUI gui = openSample(props, dir);
		AnnotatePanel ap = gui.getAnnotatePanel();
		// The image read from the chosen stream is 400 by 300, and exactly one image ends up
		// cached.
		assertEquals(400, ap.currentImageWidth);
		assertEquals("300", gui.getXMLPanel().getCurrentPage().getAttribute("YResolution"));
		assertEquals(1, ap.imageCache.size());
		run(() -> ap.zoomLevel.setSelectedItem("50%"));
		// The 50% zoom takes effect later, so up to 40 settle rounds are waited until the
		// annotator shows 400 × 0.5 = 200.
		for (int i = 0; i < 40 && ap.annPanel.getImageWidth() != 200; i++)
			settle();
		assertEquals(200, ap.annPanel.getImageWidth());
	}

	@Test
	void settingsAreWrittenBackWithTheToolbarPlace() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		// Pointing propsFile into the temporary directory makes saveSettings write there, where
		// the style key and the toolbar location "North" are read back.
		gui.propsFile = dir.resolve("written.properties").toFile();
		gui.props.setProperty("style.0.name", "Whisper");
		run(() -> gui.saveSettings());
		java.util.Properties written = new java.util.Properties();
		written.load(new java.io.FileInputStream(gui.propsFile));
		assertEquals("Whisper", written.getProperty("style.0.name"));
		assertEquals("North", written.getProperty("GMAO.toolBar.location"));
	}
}
