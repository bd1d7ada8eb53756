/*
 * Checks that ColorOrGradient text round-trips: a gradient's points, colors and cyclic flag come
 * back from its attribute text, and plain color numbers are returned as given.
 */
package com.PelneBex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.GradientPaint;

import org.junit.jupiter.api.Test;

class ColorOrGradientTest {

	@Test
	void gradientSurvivesAttributeText() {
		GradientPaint gp = new GradientPaint(12.5f, 40f, new Color(10, 20, 30, 128), 300f, 7.25f, Color.WHITE, true);
		GradientPaint back = new ColorOrGradient(new ColorOrGradient(gp).getAttributeText()).getGradientPaint();
		assertNotNull(back);
		assertEquals(gp.getPoint1(), back.getPoint1());
		assertEquals(gp.getPoint2(), back.getPoint2());
		// getRGB includes alpha, so the 128 alpha of the first color is checked too.
		assertEquals(gp.getColor1().getRGB(), back.getColor1().getRGB());
		assertEquals(gp.getColor2().getRGB(), back.getColor2().getRGB());
		assertEquals(gp.isCyclic(), back.isCyclic());
	}

	@Test
	void plainColorTextComesBackUnchanged() {
		// Negative and positive integer texts alike come back exactly as written.
		assertEquals("-1", new ColorOrGradient("-1").getAttributeText());
		assertEquals("16000", new ColorOrGradient("16000").getAttributeText());
		// Read the way the rest of the program reads colors
		assertEquals(new Color(16000), new ColorOrGradient("16000").getPaint());
	}
}
