/*
 * Drives the GMAO window opened on the sample file through GUITestSupport: logging in, writing a
 * note with the new-note dialog, and choosing which annotator and language pair the bubbles show.
 * Modal dialogs are opened with invokeLater, which leaves the test thread free to wait for them by
 * title. The test fills them on the event thread with run and calls settle before asserting on the
 * result.
 */
package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Login, the note dialog with completion, and the choice of what the bubbles show. */
class AnnotatorLoginTest {
	@TempDir
	Path dir;

	@Test
	void loggedInAnnotatorWritesANewNote() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		AnnotatorPanel pad = gui.getAnnotatePanel().annPanel;
		// Completion matches a prefix regardless of case: lowercase "ei" and "Fu" still find names
		// starting with capitals.
		assertTrue(GMAOGUI.characters.predict("ei").contains("Eikichi"));
		assertTrue(GMAOGUI.characters.predict("Fu").contains("Fuyutsuki"));

		// Queued rather than run so that the test thread can find the login dialog by its title
		// while it is open.
		SwingUtilities.invokeLater(() -> gui.login());
		JDialog login = waitForDialog("Annotator Login");
		run(() -> {
			((GMAOLoginDialog) login).annotatorID.setText("tester");
			((GMAOLoginDialog) login).annotatorName.setText("Test Annotator");
			button(login.getContentPane(), "OK").doClick();
		});
		settle();
		assertEquals("tester", gui.currentAnnotator.getID());

		// The press at (300,200) selects the second bubble; it already holds one note, so after
		// the dialog it must hold two.
		press(pad, 300, 200, 1);
		Annotation rect = (Annotation) pad.getAnnotations().get(1);
		AnnotationInformationPanel info = gui.getAnnotatePanel().annInfoPanel;
		SwingUtilities.invokeLater(() -> info.newButton.doClick());
		JDialog edit = waitForDialog("Create a new Note");
		// The dialog's custom fields are indexed in order: 0 takes the language and 1 the
		// character, and a character entered here becomes available to completion, as checked
		// below.
		run(() -> {
			((JComboBox) info.dialogCustomFieldTextFields.get(0)).setSelectedItem("English");
			((JComboBox) info.dialogCustomFieldTextFields.get(1)).setSelectedItem("Kanzaki");
			info.dialogNoteTextArea.setText("CRASH!");
			button(edit.getContentPane(), "OK").doClick();
		});
		settle();
		assertEquals(2, rect.getNumNotes());
		Note added = rect.getNote(1);
		assertEquals("CRASH!", added.getNote());
		assertEquals("tester", added.getAnnotator().getID());
		// Adding the note must also record the bubble among the pad's changes.
		assertTrue(pad.getChanges().contains(rect));
		assertTrue(GMAOGUI.characters.predict("ka").contains("Kanzaki"));

		// Closed by its window's button, the dialog stores nothing
		SwingUtilities.invokeLater(() -> info.newButton.doClick());
		JDialog closed = waitForDialog("Create a new Note");
		run(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		settle();
		assertEquals(2, rect.getNumNotes());

		// Logs out first, so the next two logins show that both an empty ID and Cancel leave
		// nobody logged in.
		run(() -> gui.setAnnotator(null));
		SwingUtilities.invokeLater(() -> gui.login());
		JDialog again = waitForDialog("Annotator Login");
		run(() -> {
			((GMAOLoginDialog) again).annotatorID.setText("");
			button(again.getContentPane(), "OK").doClick();
		});
		settle();
		assertNull(gui.currentAnnotator);

		SwingUtilities.invokeLater(() -> gui.login());
		JDialog cancelled = waitForDialog("Annotator Login");
		run(() -> {
			((GMAOLoginDialog) cancelled).annotatorID.setText("intruder");
			button(cancelled.getContentPane(), "Cancel").doClick();
		});
		settle();
		assertNull(gui.currentAnnotator);
	}

	/**
	 * Paints the pad on the event thread into an off-screen 400x300 image and returns its pixels,
	 * so that two drawings can be compared.
	 */
	static int[] render(AnnotatorPanel pad) throws Exception {
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		run(() -> pad.paintComponent(bi.getGraphics()));
		return bi.getRGB(0, 0, 400, 300, null, 0, 400);
	}

	@Test
	void choosingAPairChangesTheTextDrawn() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		AnnotatorPanel pad = gui.getAnnotatePanel().annPanel;
		Annotation oval = (Annotation) pad.getAnnotations().get(0);
		// The sample offers this pair. Choosing it stores French as the display language, switches
		// the first bubble to its French note and changes the pixels drawn.
		assertTrue(Arrays.asList(gui.languagePairs.getAnnotatorLanguagePairs()).contains("annotator2 (French) 1"));
		int[] english = render(pad);
		run(() -> gui.setDisplayPair("annotator2 (French) 1"));
		assertEquals("French", gui.props.getProperty("display.AnnotationLanguage"));
		assertTrue(oval.getDisplayNote().getNote().startsWith("Je serai"));
		assertFalse(Arrays.equals(english, render(pad)));
	}
}
