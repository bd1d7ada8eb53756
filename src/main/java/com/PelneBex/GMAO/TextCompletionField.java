package com.PelneBex.GMAO;

import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * A text field that completes what the user types with the first text the model predicts for
 * it. The completed part is left selected, so typing on replaces it and backspace removes it.
 * Text set with setText is never completed.
 */
public class TextCompletionField extends JTextField {
	TextCompletionModel model;
	/** True while the program sets the text, which is then not completed **/
	boolean settingText = false;

	public TextCompletionField(TextCompletionModel model) {
		this.model = model;
		((AbstractDocument) getDocument()).setDocumentFilter(new CompletionFilter());
	}

	public void setText(String t) {
		settingText = true;
		try {
			super.setText(t);
		} finally {
			settingText = false;
		}
	}

	// Called after each change the user makes, with the text typed so far (without the
	// completion). Nothing to do here; the combo box editor narrows its list.
	void prefixChanged(String prefix) {
	}

	/** Completes the text as it is typed **/
	class CompletionFilter extends DocumentFilter {
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
				throws BadLocationException {
			replace(fb, offset, 0, string, attr);
		}

		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			fb.remove(offset, length);
			// Deleting never completes, or the completion could not be deleted
			if (!settingText) {
				Document doc = fb.getDocument();
				prefixChanged(doc.getText(0, doc.getLength()));
			}
		}

		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			fb.replace(offset, length, text, attrs);
			if (settingText)
				return;
			Document doc = fb.getDocument();
			String typed = doc.getText(0, doc.getLength());
			// Complete only when something was typed at the end of the text
			if (text != null && text.length() > 0 && offset + text.length() == doc.getLength()) {
				Vector<String> predictions = model.predict(typed);
				if (predictions.size() > 0 && predictions.firstElement().length() > typed.length()) {
					// The known text replaces the typed one, so it keeps its own case
					fb.replace(0, doc.getLength(), predictions.firstElement(), attrs);
					setCaretPosition(doc.getLength());
					moveCaretPosition(typed.length());
				}
			}
			prefixChanged(typed);
		}
	}
}
