/*
 * Swing panel that pages through the notes of one Annotation in a read-only HTML view and lets a
 * logged-in annotator edit, add or delete them. Every button sends its label as the action command
 * to actionPerformed, which moves currentNoteNumber or opens a modal editing dialog, then calls
 * updateDisplay to refresh the position label, the HTML and which buttons are enabled. The dialog
 * is built once by the inner NoteEditingDialog and shares its text area, input list and result
 * (dialogNote) with this panel. Its OK and Cancel buttons are handled by the same actionPerformed.
 * Edited and new notes are reported to the AnnotatorPanel given to setNoteChangeListener.
 */
package com.PelneBex.GMAO;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * This is a swing-style display for information about annotations.
 * The user can move through the notes for a particular annotation
 * and do things like create new notes etc.
 *  
 */

public class AnnotationInformationPanel extends JPanel implements ActionListener {
    /**
     * The annotation being shown; while it is null updateButtonDisplay disables all five panel
     * buttons.
     */
    Annotation current;
    boolean editable = false;
    JLabel noteNum;
    /**
     * Zero-based index of the shown note; the label adds one, so index 2 of 5 notes reads 3/5.
     */
    int currentNoteNumber = 0;
    JButton next;
    JButton prev;
    JButton edit;
    JButton delete;
    JButton newButton;
    JPanel centerDisplayed;
    JEditorPane display;
    JFrame ownerFrame;
    JDialog editDialog;
    JTextArea dialogNoteTextArea;
    /**
     * Dialog inputs, one per entry of customFields and in the same order; each is a JTextField
     * (possibly a TextCompletionField) or a JComboBox, so readers test the type before reading it.
     */
    Vector dialogCustomFieldTextFields;
    /**
     * Result passed from the OK handler back to editNoteDialog; null means the dialog was
     * cancelled.
     */
    Note dialogNote = null;
    /**
     * Parallel to customDefaults and to the dialog inputs; the dialog gives completing inputs only
     * to these two names.
     */
    String[] customFields = {"Language", "Character"};
    String[] customDefaults = {"", ""};
    Annotator currentAnnotator;
    AnnotatorPanel annPanel = null;
    Properties props;
    GMAOGUI gmaogui;

    /**
     * Reads each default from property customDefaults.N (N = 0, 1), empty when missing, then
     * builds a navigation row, an action row and the HTML pane. The first updateDisplay runs with
     * no annotation, so the label reads none and every button starts disabled.
     */
    public AnnotationInformationPanel(JFrame owner, Properties props) {
	this.props = props;
	// look for default customFields values in the properties file
	for (int i = 0; i < customDefaults.length; i++)
	    customDefaults[i] = props.getProperty("customDefaults." + i, "");
		
	dialogNoteTextArea = new JTextArea(20,30);
	dialogNoteTextArea.setLineWrap(true);
	dialogNoteTextArea.setWrapStyleWord(true);
	ownerFrame = owner;
	setLayout(new BorderLayout());
	JPanel np = new JPanel();
	JLabel nlabel = new JLabel("Note #:");
	noteNum = new JLabel("none");
	np.add(nlabel);
	np.add(noteNum);
	prev = new JButton("Previous");
	prev.addActionListener(this);
	np.add(prev);
	next = new JButton("Next");
	next.addActionListener(this);
	np.add(next);
	JPanel sp = new JPanel();
	edit = new JButton("Edit");
	edit.setMnemonic('e');
	edit.addActionListener(this);
	sp.add(edit);
	newButton = new JButton("New");
	newButton.setMnemonic('n');
	newButton.addActionListener(this);
	sp.add(newButton);
	delete = new JButton("Delete");
	delete.addActionListener(this);
	sp.add(delete);
	add(np,BorderLayout.NORTH);
	add(sp,BorderLayout.SOUTH);
	display = new JEditorPane("text/html", "");
	display.setEditable(false);
	add(display,BorderLayout.CENTER);
	updateDisplay();
    }

    /**
     * Builds the layout through the basic constructor first, then sets the annotation, edit flag
     * and annotator and refreshes to show note index 0.
     */
    public AnnotationInformationPanel(GMAOGUI g, Annotation c, boolean edit, JFrame owner, Annotator ca, Properties props) {
	this(owner, props);
	current = c;
	editable = edit;
	currentAnnotator = ca;
	updateDisplay();
	gmaogui = g;
    }

    /**
     * Switching annotations always returns to the first note.
     */
    public void setAnnotation(Annotation c) {
	current = c;
	currentNoteNumber = 0;
	updateDisplay();
    }

    public Annotation getAnnotation() {
	return current;
    }

    public void updateDisplay() {
	if (current == null || current.getNumNotes() == 0) {
	    noteNum.setText("none");
	    display.setText("");
	}
	else {
	    // Shows a 1-based position, e.g. index 0 of 3 notes reads 1/3.
	    noteNum.setText((currentNoteNumber + 1) + "/" + current.getNumNotes());
	    Note cnote = current.getNote(currentNoteNumber);
	    if (cnote != null) {
		String htmlRep = cnote.getHTMLRepresentation();
		if (htmlRep != null)
		    display.setText(htmlRep);
	    }
	    validate();
	}

	updateButtonDisplay();
	invalidate();
	repaint();
	if (annPanel != null)
	    annPanel.repaint();
    }

    /**
     * Previous needs an index above 0 and Next an index below the last note; with 3 notes, index 2
     * disables Next. New only needs an annotation.
     */
    public void updateButtonDisplay() {
	if (current == null || currentNoteNumber <= 0) {
	    prev.setEnabled(false);
	    delete.setEnabled(false);
	}
	else {
	    prev.setEnabled(true);
	    delete.setEnabled(true);
	}

	if (current == null || current.getNumNotes() == 0 || 
	    currentNoteNumber == current.getNumNotes()-1)
	    next.setEnabled(false);
	else
	    next.setEnabled(true);
	
	if (current == null)
	    newButton.setEnabled(false);
	else
	    newButton.setEnabled(true);

	// This later check overrides the Delete state set above, so Delete ends up enabled whenever
	// the annotation has at least one note, index 0 included.
	if (current == null || current.getNumNotes() == 0) {
	    edit.setEnabled(false);
	    delete.setEnabled(false);
	}
	else {
	    edit.setEnabled(true);
	    delete.setEnabled(true);
	}
    }

    /**
     * Dispatches on the button label, so changing a button's text changes which branch runs.
     */
    public void actionPerformed(ActionEvent e) {
	String action = e.getActionCommand();
	if (action.equals("Next")) {
	    // Next and Previous rely on the enabled states from updateButtonDisplay to keep the index
	    // within 0 to numNotes-1.
	    currentNoteNumber++;
	    updateDisplay();
	}
	else if (action.equals("Previous")) {
	    currentNoteNumber--;
	    updateDisplay();
	}
	else if (action.equals("Edit")) {
	    if (currentAnnotator == null) {
		JOptionPane.showMessageDialog(this, "You must log in as an annotator to edit translations",
					      "Please log in", JOptionPane.ERROR_MESSAGE);
		return;
	    }

	    if (current!=null) {
		// Editing another annotator's note only triggers a warning; the local edit still goes
		// ahead.
		if (!current.getNote(currentNoteNumber).getAnnotator().getID().equals(currentAnnotator.getID()))
		    JOptionPane.showMessageDialog(this, "You may only change annotations that you created.  This change will not be saved on the remote server.",
						  "Changes will not be saved", JOptionPane.WARNING_MESSAGE);
		// Blocks in the modal dialog until OK or Cancel hides it; the heading shows the 1-based
		// number.
		Note newNote = editNoteDialog("Edit Note #" + (currentNoteNumber+1), current.getNote(currentNoteNumber), currentNoteNumber + 1); 

		if (newNote != null) {
		    current.setNote(currentNoteNumber, newNote);
		    annPanel.annotationUpdated(current, currentNoteNumber);
		}
	    }
	    else JOptionPane.showMessageDialog(null, "You must select an Annotation!", 
					       "alert", JOptionPane.ERROR_MESSAGE);
	    updateDisplay();
	}
	else if (action.equals("New")) {		
	    if (currentAnnotator == null) {
		JOptionPane.showMessageDialog(this, "You must log in as an annotator to create new translations",
					      "Please log in", JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    
	    if (current!=null) {
		// Points the index one past the last note so setNote appends; with 3 notes it becomes 3
		// and the dialog shows Note #4.
		if (current.getNumNotes() > 0)
		    currentNoteNumber = current.getNumNotes();
		else
		    currentNoteNumber = 0;
		// If the dialog is cancelled the index steps back to the last existing note, e.g. from 3
		// to 2.
		Note newNote = editNoteDialog("Create a new Note", null, currentNoteNumber + 1);
		if (newNote != null) {
		    current.setNote(currentNoteNumber, newNote);
		    annPanel.annotationUpdated(current, currentNoteNumber);
		}
		else
		    currentNoteNumber--;
	    }
	    else JOptionPane.showMessageDialog(null, "You must select an Annotation!", 
					       "alert", JOptionPane.ERROR_MESSAGE);
	    updateDisplay();
	}
	else if (action.equals("OK")) {
	    // Runs while the modal dialog is open; the form is accepted only if the note text and
	    // every custom field are non-empty.
	    boolean done = true;
	    // see if all of the custom fields are filled in.
	    Vector newCustFields = new Vector();
	    String newNoteText = dialogNoteTextArea.getText();
	    if (newNoteText.equals(""))
		done = false;
	    String value = null;
	    // Reads each input by its component type and builds the NoteCustomFields in customFields
	    // order; each Character or Language value goes into the shared completion list as soon as
	    // it is read, before the other fields are checked.
	    for (int i = 0; i < dialogCustomFieldTextFields.size(); i++) {
		value = null;
		if (dialogCustomFieldTextFields.elementAt(i) instanceof JComboBox) {
		    value = (String)((JComboBox)dialogCustomFieldTextFields.elementAt(i)).getSelectedItem();
		}
		else if (dialogCustomFieldTextFields.elementAt(i) instanceof JTextField) {
		    value = ((JTextField)dialogCustomFieldTextFields.elementAt(i)).getText();
		}
		if (value == null || "".equals(value))
		    done = false;
		else {
		    newCustFields.add(new NoteCustomField(customFields[i], value, true));
		    if (customFields[i].equals("Character")) {
			// inspect the list of characters and add this one if it's not there already
			GMAOGUI.characters.addText(value);
		    }
		    if (customFields[i].equals("Language")) {
			// inspect the list of languages and add this one if it's not there already
			GMAOGUI.languages.addText(value);
		    }
		}
	    }

	    if (done) {
		// Numbered currentNoteNumber + 1 to match the dialog heading; hiding the dialog lets the
		// blocked setVisible call in editNote return, so editNoteDialog picks up this note.
		dialogNote = new Note(newNoteText, currentNoteNumber + 1, newCustFields);
		editDialog.setVisible(false);
		if (gmaogui != null) {
		    gmaogui.toFront();
		    gmaogui.requestFocus();
		    gmaogui.requestFocusInWindow();
		}
	    }
	    else {
		// The dialog stays open here, so the user can complete the form and press OK again.
		JOptionPane.showMessageDialog(null, "You must fill out all required fields!", 
					      "alert", JOptionPane.ERROR_MESSAGE);
		dialogNote = null;
	    }
	    updateDisplay();
        }
	else if (action.equals("Cancel")) {
	    // Leaving dialogNote null makes the caller discard the edit.
	    dialogNote = null;
	    editDialog.setVisible(false);
	    if (gmaogui != null) {
		gmaogui.toFront();
		gmaogui.requestFocus();
		gmaogui.requestFocusInWindow();
	    }
	}
	else if (action.equals("Delete")) {
	    // If the removed note was the last one the index steps back, e.g. deleting index 2 of 3
	    // leaves 2 notes shown at index 1.
	    current.removeNote(currentNoteNumber);
	    if (currentNoteNumber == current.getNumNotes())
		currentNoteNumber--;
	    updateDisplay();
	}
    }

    /**
     * Builds the single reusable edit dialog into the outer editDialog and
     * dialogCustomFieldTextFields: a number and date row, one labelled input per custom field
     * above the shared note text area, and OK and Cancel wired to the outer actionPerformed.
     */
    private class NoteEditingDialog {
	JLabel noteNumber;
	JLabel noteCreated;

	private NoteEditingDialog(Frame owner, String title, boolean modal) {
	    editDialog = new JDialog(owner, title, modal);
	    editDialog.getContentPane().setLayout(new BorderLayout());
	    // A box for the notenumber and date
	    Box temp = new Box(BoxLayout.X_AXIS);
	    noteNumber = new JLabel("Note # Undefined");
	    temp.add(noteNumber);
	    temp.add(Box.createHorizontalGlue());
	    noteCreated = new JLabel("Created: " + DateFormat.getDateInstance().format(new Date()));
	    temp.add(noteCreated);
	    editDialog.getContentPane().add(temp, BorderLayout.NORTH);
	    // A box for the note-level custom fields
	    Box smallBox = new Box(BoxLayout.Y_AXIS);
	    dialogCustomFieldTextFields = new Vector();
	    for (int i = 0; i < customFields.length; i++) {
		temp = new Box(BoxLayout.X_AXIS);
		temp.add(new JLabel(customFields[i] + ":"));
		JComponent tempField;
		tempField = new JTextField(customDefaults[i]);
		if (customFields[i].equals("Character")) {
		    // The completionStyle property, default combobox, chooses an editable completing combo
		    // box on the shared list or else a TextCompletionField prefilled with the default; on
		    // a Mac the combo box gets the basic UI in place of the platform one.
		    if (props.getProperty("completionStyle","combobox").equals("combobox")) {
			GMAOGUI.characters.setCurrentPrefix("", 
							    GMAOGUI.characters.predict(""));
			tempField = new JComboBox(GMAOGUI.characters);
			((JComboBox)tempField).setEditor(new TextCompletionComboBoxEditor(GMAOGUI.characters));
			((JComboBox)tempField).setEditable(true);
			((JComboBox)tempField).setSelectedItem(null);
			GMAOGUI.characters.setMyComboBox((JComboBox)tempField);
			if (GMAOGUI.isRunningOnMac())
			    ((JComboBox)tempField).setUI(new BasicComboBoxUI());
		    }
		    else {
			tempField = new TextCompletionField(GMAOGUI.characters);
			((JTextField)tempField).setText(customDefaults[i]);
		    }
		}
		if (customFields[i].equals("Language")) {
		    if (props.getProperty("completionStyle","combobox").equals("combobox")) {
			GMAOGUI.languages.setCurrentPrefix("",
							   GMAOGUI.languages.predict(""));
			tempField = new JComboBox(GMAOGUI.languages);
			((JComboBox)tempField).setEditor(new TextCompletionComboBoxEditor(GMAOGUI.languages));
			((JComboBox)tempField).setEditable(true);
			((JComboBox)tempField).setSelectedItem(null);
			GMAOGUI.languages.setMyComboBox((JComboBox)tempField);

			if (GMAOGUI.isRunningOnMac())
			    ((JComboBox)tempField).setUI(new BasicComboBoxUI());
		    }
		    else {
			tempField = new TextCompletionField(GMAOGUI.languages);
			((JTextField)tempField).setText(customDefaults[i]);
		    }
		}
		// Added in customFields order, which the OK handler and editNote rely on to pair inputs
		// with field names.
		dialogCustomFieldTextFields.add(tempField);
		temp.add(tempField);
		smallBox.add(temp);
	    }
	    JLabel noteLabel = new JLabel("Note:");
	    noteLabel.setAlignmentX(0.5f);
	    smallBox.add(noteLabel);
	    dialogNoteTextArea.setText("");
	    JPanel bigTemp = new JPanel();
	    bigTemp.setLayout(new BorderLayout());
	    bigTemp.add(smallBox, BorderLayout.NORTH);
	    bigTemp.add(new JScrollPane(dialogNoteTextArea), BorderLayout.CENTER);
	    editDialog.getContentPane().add(bigTemp);
	    // A Box for the buttons
	    JButton okButton = new JButton("OK");
	    okButton.addActionListener(AnnotationInformationPanel.this);
	    JButton cancelButton = new JButton("Cancel");
	    cancelButton.addActionListener(AnnotationInformationPanel.this);
	    cancelButton.setMnemonic(KeyEvent.VK_ESCAPE);
	    temp = new Box(BoxLayout.X_AXIS);
	    temp.add(Box.createHorizontalGlue());
	    temp.add(cancelButton);
	    temp.add(okButton);
	    editDialog.getContentPane().add(temp, java.awt.BorderLayout.SOUTH);
	    // OK is the default button, so Enter in a single-line field submits the form.
	    editDialog.getRootPane().setDefaultButton(okButton);

	}

	/**
	 * Fills the dialog from the note and shows it; being modal, setVisible(true) returns only
	 * after OK or Cancel. Stored custom field values are paired with the inputs by position.
	 */
	public void editNote(Note toEdit) {
	    noteNumber.setText("Note #" + toEdit.getNumber());
	    noteCreated.setText("Created: " + DateFormat.getDateInstance().format(toEdit.getDate()));
	    Vector noteCustomFields = toEdit.getCustomFields();
	    //request the focus for the first non-note element
	    // This assumes at least one custom field exists.
	    JComponent firstComponent = (JComponent)dialogCustomFieldTextFields.get(0);
	    for (int i = 0; i < noteCustomFields.size(); i++) {
		System.out.println("Setting up a " + dialogCustomFieldTextFields.get(i).getClass().getName());
		if (dialogCustomFieldTextFields.get(i) instanceof TextCompletionField) {
		    ((JTextField)dialogCustomFieldTextFields.get(i)).setText(((NoteCustomField)noteCustomFields.get(i)).getValue());
		    // For any note but number 1, Character is copied from the annotation's first note and
		    // locked, so every later note keeps that character.
		    if (toEdit.getNumber() != 1 && customFields[i].equals("Character")) {
			((JTextField)dialogCustomFieldTextFields.get(i)).setText(current.getNote(0).getCustomFieldValue("Character"));
			((JTextField)dialogCustomFieldTextFields.get(i)).setEditable(false);
		    }
		    else
			((JTextField)dialogCustomFieldTextFields.get(i)).setEditable(true);
		}
		else if (dialogCustomFieldTextFields.get(i) instanceof JComboBox) {
		    System.out.println("Setting up " + ((NoteCustomField)noteCustomFields.get(i)).getValue());
		    ((JComboBox)dialogCustomFieldTextFields.get(i)).setSelectedItem(((NoteCustomField)noteCustomFields.get(i)).getValue());
		    ((JComboBox)dialogCustomFieldTextFields.get(i)).getEditor().setItem(((NoteCustomField)noteCustomFields.get(i)).getValue());
		    if (toEdit.getNumber() != 1 && customFields[i].equals("Character")) {
			((JComboBox)dialogCustomFieldTextFields.get(i)).setSelectedItem(current.getNote(0).getCustomFieldValue("Character"));
			((JComboBox)dialogCustomFieldTextFields.get(i)).getEditor().setItem(current.getNote(0).getCustomFieldValue("Character"));
			((JComboBox)dialogCustomFieldTextFields.get(i)).setEnabled(false);
		    }
		    else
			((JComboBox)dialogCustomFieldTextFields.get(i)).setEnabled(true);
		}
	    }
	    dialogNoteTextArea.setText(toEdit.getNote());
	    editDialog.pack();
	    editDialog.setVisible(true);
	    if (firstComponent != null)
		firstComponent.requestFocusInWindow();
	}
    }

    /**
     * Created on first use and then reused, so the title passed on that first call stays on the
     * dialog.
     */
    private NoteEditingDialog noteEditingDialog = null;
    Note editNoteDialog(String title,
		  Note theNote, 
		  int noteNum) {
	if (noteEditingDialog == null)
	    noteEditingDialog = new NoteEditingDialog(ownerFrame, title, true);
	// If we have a new note, create it here
	if (theNote == null) {
	    // A new note starts with empty text and each custom field at its configured default.
	    theNote = new Note("",noteNum);
	    for (int i = 0; i < customFields.length; i++) {
		theNote.addCustomField(new NoteCustomField(customFields[i],
							   customDefaults[i],
							   true));
	    }
	}
	// Only OK sets dialogNote: a dialog closed another way gives null, not an earlier note
	dialogNote = null;
	// Blocks until the dialog closes; dialogNote is then either the note built by OK, which gets
	// the current annotator, or null.
	noteEditingDialog.editNote(theNote);
	if (dialogNote != null)
	    dialogNote.setAnnotator(currentAnnotator);
	return dialogNote;
    }

    /**
     * The AnnotatorPanel given here is told of edited and new notes and is repainted on each
     * refresh.
     */
    public void setNoteChangeListener(AnnotatorPanel ap) {
	annPanel = ap;
    }

    public void setAnnotator(Annotator a) {
	currentAnnotator = a;
    }
}
