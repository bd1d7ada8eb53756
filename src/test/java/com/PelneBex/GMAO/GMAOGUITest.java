package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class GMAOGUITest {
	@TempDir
	Path dir;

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

		run(() -> ap.setToolbarButton("rectangle"));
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
		run(() -> gui.getXMLPanel().selectPage(page2));
		settle();
		assertEquals(1, pad.getAnnotations().size());
		run(() -> gui.getXMLPanel().selectPage(page1));
		settle();
		assertEquals(before, describe(pad.getAnnotations()));
		assertEquals("400", page1.getAttribute("XResolution"));

		File saved = dir.resolve("saved.xml").toFile();
		run(() -> gui.saveFile(saved));
		run(() -> gui.openFile(saved));
		settle();
		assertEquals(before, describe(pad.getAnnotations()));
	}

	@Test
	void treeListsOnlyChaptersAndPagesWhenCompressed() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		javax.swing.tree.TreeModel model = gui.getXMLPanel().tree.getModel();
		Object chapter = model.getChild(model.getRoot(), 0);
		assertEquals(1, model.getChildCount(model.getRoot()));
		assertEquals("Page 2", model.getChild(chapter, 1).toString());

		java.util.Properties full = settings();
		full.setProperty("compressXMLTreeView", "false");
		GMAOGUI fullGui = openSample(full, dir);
		javax.swing.tree.TreeModel fullModel = fullGui.getXMLPanel().tree.getModel();
		assertEquals(3, fullModel.getChildCount(fullModel.getRoot()));
	}

	@Test
	void settingsAreWrittenBackWithTheToolbarPlace() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		gui.propsFile = dir.resolve("written.properties").toFile();
		gui.props.setProperty("style.0.name", "Whisper");
		run(() -> gui.saveSettings());
		java.util.Properties written = new java.util.Properties();
		written.load(new java.io.FileInputStream(gui.propsFile));
		assertEquals("Whisper", written.getProperty("style.0.name"));
		assertEquals("North", written.getProperty("GMAO.toolBar.location"));
	}
}
