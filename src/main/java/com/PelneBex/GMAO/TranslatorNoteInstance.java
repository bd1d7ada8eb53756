package com.PelneBex.GMAO;

import java.awt.Font;

/**
 * A translator's note found in a bubble, numbered for the list printed under an
 * exported page.  The font and the height it needs when wrapped to the page width
 * are filled in by AnnotatePanel.getTranslatorNotes.
 */
public class TranslatorNoteInstance {
	String note;
	int number;
	int bubbleNumber;
	Font font = null;
	int height = 0;

	public TranslatorNoteInstance(String note, int number, int bubbleNumber) {
		this.note = note;
		this.number = number;
		this.bubbleNumber = bubbleNumber;
	}

	public String getNote() {
		return note;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * @return the 1-based number of the bubble holding the note
	 */
	public int getBubbleNumber() {
		return bubbleNumber;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * @return the height in pixels the wrapped note takes in the exported image
	 */
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
