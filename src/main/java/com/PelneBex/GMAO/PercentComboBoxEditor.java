package com.PelneBex.GMAO;

import javax.swing.plaf.basic.BasicComboBoxEditor;

// The editor of the zoom box: the user types a percentage such as
// "80" or "80%", or picks one of the listed zooms.  The text is handed
// back as typed; AnnotatePanel strips a trailing % and reads the number.
public class PercentComboBoxEditor extends BasicComboBoxEditor {

	public PercentComboBoxEditor() {
		super();
	}

	// The text as typed
	public Object getItem() {
		return editor.getText();
	}

	// Show the chosen item ("100%", "Fit Window"...)
	public void setItem(Object anObject) {
		String text = anObject == null ? "" : anObject.toString();
		if (!text.equals(editor.getText()))
			editor.setText(text);
	}
}
