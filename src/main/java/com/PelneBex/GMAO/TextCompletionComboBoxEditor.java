package com.PelneBex.GMAO;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * The editor of a combo box showing a TextCompletionModel. As the user types, the model's list
 * is narrowed to the texts starting with what is typed, and the text is completed like a
 * TextCompletionField. getItem gives the text as it stands in the field.
 */
public class TextCompletionComboBoxEditor extends BasicComboBoxEditor {
	TextCompletionModel model;
	/**
	 * True while the model is being narrowed. The combo box answers every change of its list by
	 * setting the editor to its selected item, which must not overwrite what is being typed.
	 */
	boolean narrowing = false;

	public TextCompletionComboBoxEditor(TextCompletionModel model) {
		this.model = model;
		// BasicComboBoxEditor's constructor made a plain field before the model was known
		editor = new EditorField(model);
		editor.setColumns(9);
		editor.setBorder(null);
		// Coming back to the box, its list shows every known text again
		editor.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				narrowTo("");
			}
		});
	}

	public Object getItem() {
		return editor.getText();
	}

	public void setItem(Object anObject) {
		if (narrowing)
			return;
		String text = anObject == null ? "" : anObject.toString();
		if (!text.equals(editor.getText()))
			editor.setText(text);
	}

	void narrowTo(String prefix) {
		narrowing = true;
		try {
			model.setCurrentPrefix(prefix, model.predict(prefix));
		} finally {
			narrowing = false;
		}
	}

	/** The completing field, without a border of its own like BasicComboBoxEditor's field **/
	class EditorField extends TextCompletionField {
		EditorField(TextCompletionModel model) {
			super(model);
		}

		void prefixChanged(String prefix) {
			narrowTo(prefix);
		}

		// The look and feel's border would show inside the combo box's own
		public void setBorder(Border b) {
			if (!(b instanceof UIResource))
				super.setBorder(b);
		}
	}
}
