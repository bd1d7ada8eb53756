/*
 * Shared helpers for the GUI tests: settings loads the project's GMAO.properties and points image
 * loading at the sample images, openSample builds a visible window and opens a copy of the sample,
 * and run and call carry work to the Swing event thread and bring results or exceptions back to
 * the test thread. settle, press, waitForDialog and button are the small steps tests combine to
 * wait, click and find components.
 */
package com.PelneBex.GMAO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Builds GMAO as its main does, on the sample manga, and drives it on the Swing thread.
 */
class GUITestSupport {
	/**
	 * Paths are relative to the working directory, so the tests must run from the project root.
	 */
	static final File SAMPLE = new File("sample/Sample01.xml");
	static final File IMAGES = new File("sample/images");

	static Properties settings() throws Exception {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream("GMAO.properties");
		props.load(in);
		in.close();
		props.setProperty("imageFileLocation", IMAGES.getAbsolutePath() + File.separator);
		return props;
	}

	/** A copy of the sample in dir, opened in a new main window. */
	static GMAOGUI openSample(Properties props, Path dir) throws Exception {
		// Working on a copy keeps saves from touching the sample; REPLACE_EXISTING lets a test
		// open the sample twice in one directory, as the tree test does.
		Path copy = dir.resolve("Sample01.xml");
		Files.copy(SAMPLE.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
		final GMAOGUI gui = call(() -> {
			GMAOGUI g = new GMAOGUI("GMAO", props);
			g.pack();
			g.setVisible(true);
			return g;
		});
		run(() -> gui.openFile(copy.toFile()));
		settle();
		return gui;
	}

	interface Action {
		void run() throws Exception;
	}

	static void run(Action a) throws Exception {
		call(() -> {
			a.run();
			return null;
		});
	}

	static <T> T call(Callable<T> c) throws Exception {
		// Slot 0 holds the result, slot 1 a thrown Exception; invokeAndWait blocks until the task
		// ends, and the exception is rethrown here so the test sees it. Only Exception is caught,
		// so an Error reaches the caller wrapped by invokeAndWait in an InvocationTargetException.
		final Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = c.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		if (result[1] != null)
			throw (Exception) result[1];
		// The cast is unchecked; a wrong T fails only where the caller uses the value.
		return (T) result[0];
	}

	/** Lets the events queued by the last action (zoom, image updates) run. */
	static void settle() throws Exception {
		// Five rounds of a 50 ms sleep followed by an empty event-thread task, about 250 ms; each
		// empty task returns only after the events queued before it have run.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(50);
			run(() -> {
			});
		}
	}

	static void press(Component c, int x, int y, int clicks) throws Exception {
		// The event carries button 1 down and the given click count; a single press both starts
		// and completes shapes in these tests.
		run(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1)));
	}

	/** Waits for a modal dialog with the given title to show. */
	static JDialog waitForDialog(String title) throws Exception {
		// Polls up to 100 times at 50 ms intervals, about 5 s, reading the windows on the event
		// thread; it must be called off that thread, since invokeAndWait cannot run from it.
		for (int i = 0; i < 100; i++) {
			JDialog found = call(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
						return (JDialog) w;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog " + title);
	}

	static AbstractButton button(Container c, String text) {
		// Depth-first in component order; returns the first button whose text matches exactly, or
		// null if none does.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
