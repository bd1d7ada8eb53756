/*
 * Checks that filter settings keep their values when stored as per-filter strings through
 * FilterConfigurationPanel and when a Vector of them goes through XMLEncoder and XMLDecoder,
 * comparing persistToString output. Another test opens the shadow filter's window and checks its
 * size.
 */
package com.PelneBex.GMAO.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.PelneBex.GMAO.FilterConfigurationPanel;
import com.PelneBex.common.ColorOrGradient;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class FilterPersistenceTest {

	@Test
	void shadowEditorOpensWithItsControlsShown() throws Exception {
		// invokeAndWait returns only after main has run on the Swing thread, so its frame exists
		// before the loop looks for it.
		javax.swing.SwingUtilities.invokeAndWait(() -> ShadowFilter.main(new String[0]));
		for (Frame f : Frame.getFrames())
			if ("ShadowFilterGUI Test".equals(f.getTitle())) {
				assertEquals(f.getPreferredSize(), f.getSize());
				// The actual size goes into the failure message.
				assertTrue(f.getWidth() > 100 && f.getHeight() > 100, "" + f.getSize());
				f.dispose();
			}
	}

	private static Vector<FilterState> sampleFilters() {
		Vector<FilterState> v = new Vector<FilterState>();
		v.add(new ShadowFilterState(4, 0.5f, -3, 7, new Color(200, 10, 10), 2));
		// A translucent first color and a cyclic gradient, so alpha and the cyclic flag must both
		// survive storage.
		GradientPaint gp = new GradientPaint(5f, 6f, new Color(0, 0, 255, 100), 80f, 90f, Color.YELLOW, true);
		v.add(new OutlineFontFilterState(3, new ColorOrGradient(gp), 1, -2, 0.75f));
		return v;
	}

	/**
	 * Takes List<?> so the untyped Vector read back by XMLDecoder can be passed too.
	 */
	private static List<String> persist(List<?> states) {
		List<String> out = new ArrayList<String>();
		for (Object o : states)
			out.add(((FilterState) o).persistToString());
		return out;
	}

	@Test
	void panelListSurvivesPersistStrings() {
		List<String> original = persist(sampleFilters());
		FilterConfigurationPanel first = new FilterConfigurationPanel();
		first.reconstituteFromString(original);
		List<String> saved = first.persistToString();
		assertEquals(original, saved);

		// A fresh panel must give the saved strings back unchanged, so a second round trip changes
		// nothing.
		FilterConfigurationPanel second = new FilterConfigurationPanel();
		second.reconstituteFromString(saved);
		assertEquals(saved, second.persistToString());
	}

	@Test
	void vectorSurvivesXMLEncoder() {
		Vector<FilterState> filters = sampleFilters();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder enc = new XMLEncoder(baos);
		enc.writeObject(filters);
		// close flushes the XML into baos; reading its bytes earlier could give an incomplete
		// document.
		enc.close();

		XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(baos.toByteArray()));
		Vector<?> back = (Vector<?>) dec.readObject();
		dec.close();
		assertEquals(persist(filters), persist(back));
	}
}
