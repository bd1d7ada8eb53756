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
		StyleManager sm = (StyleManager) dialog.getContentPane().getComponent(0);
		String shadow = new ShadowFilterState(3, 0.6f, 2, 2, Color.black, 0).persistToString();
		run(() -> {
			button(sm, "New Style").doClick();
			sm.styleName.setText("Shout");
			sm.fontSelector.setFontInformation("Serif", 22, true, false, false);
			sm.backgroundColor.setColorOrGradient(new ColorOrGradient(Color.yellow));
			sm.textColor.setColorOrGradient(new ColorOrGradient(Color.red));
			sm.opacity.setText("50");
			sm.filterOptions.reconstituteFromString(Collections.singletonList(shadow));
			button(dialog.getContentPane(), "OK").doClick();
		});
		assertEquals("Shout", gui.props.getProperty("style.0.name"));

		Annotation rect = (Annotation) pad.getAnnotations().get(1);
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
		assertNull(gui.props.getProperty("style.0.name"));
		assertEquals(0, pad.styleMenu.getItemCount());
	}
}
