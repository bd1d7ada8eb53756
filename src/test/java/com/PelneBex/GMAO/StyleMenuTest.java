/*
 * Tests StyleManager, which edits named styles stored as numbered style.N.* keys in a Properties
 * object, and the pop-up style menu the main window builds from those keys. The first test makes a
 * style in the dialog, applies it to a bubble from the right-click menu and then deletes it; the
 * other two build a StyleManager directly over twoStyles to check renumbering on delete and what
 * Apply writes. The modal dialogs are opened with invokeLater, since they block the event thread,
 * and are then found with waitForDialog from the test thread.
 */
package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.PelneBex.common.ColorOrGradient;
import com.PelneBex.GMAO.filter.ShadowFilterState;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A style made in GMAO's style manager, applied to a bubble from its pop-up menu. */
class StyleMenuTest {
	@TempDir
	Path dir;

	@Test
	void styleFromTheManagerRestylesTheBubble() throws Exception {
		GMAOGUI gui = openSample(settings(), dir);
		AnnotatorPanel pad = gui.getAnnotatePanel().annPanel;
		SwingUtilities.invokeLater(() -> gui.editStyles());
		JDialog dialog = waitForDialog("Styles");
		// The manager is expected as the first component of the dialog's content pane.
		StyleManager sm = (StyleManager) dialog.getContentPane().getComponent(0);
		// The shadow filter's string form; comparing strings checks that the filter survives the
		// round trip through the style.
		String shadow = new ShadowFilterState(3, 0.6f, 2, 2, Color.black, 0).persistToString();
		run(() -> {
			button(sm, "New Style").doClick();
			sm.styleName.setText("Shout");
			sm.fontSelector.setFontInformation("Serif", 22, true, false, false);
			sm.backgroundColor.setColorOrGradient(new ColorOrGradient(Color.yellow));
			sm.textColor.setColorOrGradient(new ColorOrGradient(Color.red));
			// Opacity is typed as a percentage: "50" must become alpha 0.5 on the bubble.
			sm.opacity.setText("50");
			sm.filterOptions.reconstituteFromString(Collections.singletonList(shadow));
			button(dialog.getContentPane(), "OK").doClick();
		});
		// OK stores the new style under index 0 in the window's own props.
		assertEquals("Shout", gui.props.getProperty("style.0.name"));

		// Index 1 is the sample's second bubble, the one lying under (300,200).
		Annotation rect = (Annotation) pad.getAnnotations().get(1);
		// A button-3 press with the popup-trigger flag set opens the pop-up; item 0 of its style
		// submenu is "Shout".
		run(() -> pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, 300, 200, 1, true, MouseEvent.BUTTON3)));
		assertTrue(pad.popup.isVisible());
		run(() -> pad.styleMenu.getItem(0).doClick());
		assertEquals("Serif", rect.getUserFontFamily());
		assertEquals(22, rect.getUserFontSize());
		assertTrue(rect.getUserFontBold());
		assertEquals(Color.yellow, rect.getBackgroundColor().getColor());
		assertEquals(Color.red, rect.getTextColor().getColor());
		assertEquals(0.5f, rect.getAlphaComposite().getAlpha(), 0.001);
		assertEquals(shadow, ((ShadowFilterState) rect.getFilterList().get(0)).persistToString());
		// Applying a style must record the bubble among the annotator's changes.
		assertTrue(pad.getChanges().contains(rect));

		// Delete changes the settings at once, so Cancel still takes the style off the menu
		SwingUtilities.invokeLater(() -> gui.editStyles());
		JDialog again = waitForDialog("Styles");
		StyleManager sm2 = (StyleManager) again.getContentPane().getComponent(0);
		run(() -> {
			sm2.styleList.setSelectedIndex(0);
			button(sm2, "Delete Style").doClick();
			button(again.getContentPane(), "Cancel").doClick();
		});
		// No style.0 key remains and the menu is empty, even though the dialog was cancelled.
		assertNull(gui.props.getProperty("style.0.name"));
		assertEquals(0, pad.styleMenu.getItemCount());
	}

	/**
	 * The same shadow string as in the first test, shared by the two tests that only use
	 * Properties.
	 */
	static final String SHADOW = new ShadowFilterState(3, 0.6f, 2, 2, Color.black, 0).persistToString();

	/**
	 * Style 0 has two filter keys and style 1 one, and each has keys the other lacks (background
	 * colour and opacity only in 0, dynamic sizing and outline colour only in 1), so renumbering
	 * can be checked key by key.
	 */
	static Properties twoStyles(String shadow) {
		Properties props = new Properties();
		props.setProperty("style.0.name", "Shout");
		props.setProperty("style.0.backgroundColor", "-256");
		props.setProperty("style.0.opacity", "0.5");
		props.setProperty("style.0.font.name", "Serif");
		props.setProperty("style.0.font.size", "22");
		props.setProperty("style.0.font.outline", "true");
		props.setProperty("style.0.font.outlineSize", "3.0");
		props.setProperty("style.0.filter.0", shadow);
		props.setProperty("style.0.filter.1", shadow);
		props.setProperty("style.1.name", "Whisper");
		props.setProperty("style.1.font.name", "Dialog");
		props.setProperty("style.1.font.size", "10");
		props.setProperty("style.1.font.dynamic", "false");
		props.setProperty("style.1.font.outline", "true");
		props.setProperty("style.1.font.outlineSize", "1.5");
		props.setProperty("style.1.font.outlineColor", "-65536");
		props.setProperty("style.1.filter.0", shadow);
		return props;
	}

	@Test
	void deletingAStyleMovesEveryKeyOfTheNextOneDown() throws Exception {
		String shadow = SHADOW;
		Properties props = twoStyles(shadow);
		// Built on the event thread; the asserts read the same props object the manager was given.
		StyleManager sm = call(() -> new StyleManager(props));
		run(() -> {
			sm.styleList.setSelectedIndex(0);
			button(sm, "Delete Style").doClick();
		});
		// Deleting style 0 must move every style.1.* key to style.0.* and remove style 0's keys
		// that style 1 lacks, such as backgroundColor and filter.1.
		assertEquals("Whisper", props.getProperty("style.0.name"));
		assertNull(props.getProperty("style.0.backgroundColor"));
		assertNull(props.getProperty("style.0.opacity"));
		assertEquals("1.5", props.getProperty("style.0.font.outlineSize"));
		assertEquals("-65536", props.getProperty("style.0.font.outlineColor"));
		assertEquals(shadow, props.getProperty("style.0.filter.0"));
		assertNull(props.getProperty("style.0.filter.1"));
		assertTrue(props.stringPropertyNames().stream().noneMatch(k -> k.startsWith("style.1.")), props.toString());

		// The style shown keeps its own sizing, not the global one
		run(() -> sm.styleList.setSelectedIndex(0));
		// The font.dynamic false stored for this style must show as not dynamic once it is
		// selected.
		assertFalse(sm.fontSelector.fontIsDynamic());
	}

	@Test
	void applyKeepsTheListedNameAndDefaultDropsTheStoredColour() throws Exception {
		Properties props = twoStyles(SHADOW);
		StyleManager sm = call(() -> new StyleManager(props));
		// Since these styles have font.outline true, the outline options must be placed inside the
		// manager.
		assertTrue(SwingUtilities.isDescendingFrom(sm.outlineFontOptions, sm), "outline options not shown");
		run(() -> {
			sm.styleList.setSelectedIndex(0);
			// A blank name, no colour and an empty opacity: Apply must keep the listed name
			// "Shout" and remove the colour and opacity keys; updateProperties then writes the
			// manager's state into props.
			sm.styleName.setText(" ");
			sm.backgroundColor.setColorOrGradient(null);
			sm.opacity.setText("");
			button(sm, "Apply").doClick();
			sm.updateProperties(props);
		});
		assertEquals("Shout", props.getProperty("style.0.name"));
		assertNull(props.getProperty("style.0.backgroundColor"));
		assertNull(props.getProperty("style.0.opacity"));
	}
}
