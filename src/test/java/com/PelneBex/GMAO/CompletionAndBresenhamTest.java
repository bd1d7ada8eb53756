/*
 * Checks two helpers: TextCompletionModel, which keeps added names and proposes those starting
 * with a prefix regardless of case, and Bresenham.lineBresenham, whose point arrays must run from
 * start to end in unit steps. The completion tests build one model through modelWithNames, then
 * either call predict directly or pass its result to setCurrentPrefix, which fixes what the list
 * model shows. Every line test goes through assertContinuousLine.
 */
package com.PelneBex.GMAO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class CompletionAndBresenhamTest {

	/**
	 * Five addText calls but four distinct names, because the repeated name is expected to be kept
	 * once; the empty-prefix size of 4 depends on this.
	 */
	private TextCompletionModel modelWithNames() {
		TextCompletionModel model = new TextCompletionModel();
		model.addText("Naruto");
		model.addText("sakura");
		model.addText("Nami");
		model.addText("Sasuke");
		model.addText("Naruto");	// already known
		return model;
	}

	@Test
	void predictProposesTheNamesStartingWithThePrefixIgnoringCase() {
		TextCompletionModel model = modelWithNames();
		// The expected order is case-insensitive: by code point "Sasuke" would come before
		// "sakura", since 'S' sorts before 's'.
		assertEquals(Arrays.asList("Nami", "Naruto"), model.predict("na"));
		assertEquals(Arrays.asList("sakura", "Sasuke"), model.predict("SA"));
		assertEquals(Arrays.asList("Naruto"), model.predict("NAR"));
		assertTrue(model.predict("x").isEmpty());
		assertEquals(4, model.predict("").size());
	}

	@Test
	void setCurrentPrefixNarrowsTheListedElements() {
		TextCompletionModel model = modelWithNames();
		// setCurrentPrefix takes the prefix with its matching list, and getSize then reports that
		// list's length.
		model.setCurrentPrefix("", model.predict(""));
		assertEquals(4, model.getSize());

		model.setCurrentPrefix("sas", model.predict("sas"));
		assertEquals(1, model.getSize());
		assertEquals("Sasuke", model.getElementAt(0));

		// A new name fitting the prefix shows up in the narrowed list
		model.addText("Sasori");
		assertEquals(2, model.getSize());
		// The name added later is placed in order: "sasor" sorts before "sasuk", so "Sasori" comes
		// first.
		assertEquals("Sasori", model.getElementAt(0));
		assertEquals("Sasuke", model.getElementAt(1));

		model.setCurrentPrefix("n", model.predict("n"));
		Vector<String> listed = new Vector<String>();
		for (int i = 0; i < model.getSize(); i++)
			listed.add(model.getElementAt(i));
		assertEquals(Arrays.asList("Nami", "Naruto"), listed);
	}

	/**
	 * For (3,2) to (7,25) the larger span is 23, so 24 points are expected, one per step along the
	 * major axis. Each neighbour may differ by at most one in x and in y, and both endpoints must
	 * come back exactly, even when the line runs backwards.
	 */
	private void assertContinuousLine(int x1, int y1, int x2, int y2) {
		Point[] points = Bresenham.lineBresenham(x1, y1, x2, y2);
		assertEquals(new Point(x1, y1), points[0]);
		assertEquals(new Point(x2, y2), points[points.length - 1]);
		assertEquals(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) + 1, points.length);
		for (int i = 1; i < points.length; i++) {
			assertTrue(Math.abs(points[i].x - points[i - 1].x) <= 1, "x step at " + i);
			assertTrue(Math.abs(points[i].y - points[i - 1].y) <= 1, "y step at " + i);
		}
	}

	@Test
	void steepLineIsContinuous() {
		assertContinuousLine(3, 2, 7, 25);
	}

	@Test
	void reversedLineIsContinuous() {
		// Both lines run right to left; the second is also steep and falls in y, spanning 39, so
		// 40 points.
		assertContinuousLine(30, 12, 4, 5);
		assertContinuousLine(10, 40, 8, 1);
	}
}
