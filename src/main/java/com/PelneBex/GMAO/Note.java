package com.PelneBex.GMAO;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * One translation (or comment) attached to a bubble.  Besides its text a note
 * carries its author, its creation date, the server's ID for it and a list of
 * custom fields (Language, Character) kept in the order they were added:
 * AnnotationInformationPanel fills its editing fields by position.
 */
public class Note {
	String note;
	int number;
	Vector customFields;
	Date date;
	Annotator annotator = null;
	long translationID = -1;

	/**
	 * A new note is dated now.
	 *
	 * @param number the 1-based number of the note in its bubble
	 * @param customFields Vector of NoteCustomField
	 */
	public Note(String text, int number, Vector customFields) {
		this.note = text;
		this.number = number;
		this.customFields = (customFields == null) ? new Vector() : customFields;
		this.date = new Date();
	}

	public Note(String text, int number) {
		this(text, number, new Vector());
	}

	public String getNote() {
		return note;
	}

	public int getNumber() {
		return number;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Annotator getAnnotator() {
		return annotator;
	}

	public void setAnnotator(Annotator annotator) {
		this.annotator = annotator;
	}

	/**
	 * @return the server's ID for this translation, -1 when it has none
	 */
	public long getTranslationID() {
		return translationID;
	}

	public void setTranslationID(long translationID) {
		this.translationID = translationID;
	}

	/**
	 * @return the Vector of NoteCustomField, in the order they were added
	 */
	public Vector getCustomFields() {
		return customFields;
	}

	public void addCustomField(NoteCustomField field) {
		customFields.add(field);
	}

	/**
	 * @return the value of the first field with this name, null when there is none
	 */
	public String getCustomFieldValue(String name) {
		NoteCustomField field = getCustomField(name);
		return (field == null) ? null : field.getValue();
	}

	/**
	 * Changes the value of the named field, adding the field at the end when the
	 * note does not have it yet.
	 */
	public void setCustomFieldValue(String name, String value) {
		NoteCustomField field = getCustomField(name);
		if (field == null)
			addCustomField(new NoteCustomField(name, value, true));
		else
			field.setValue(value);
	}

	NoteCustomField getCustomField(String name) {
		for (int i = 0; i < customFields.size(); i++) {
			NoteCustomField field = (NoteCustomField) customFields.elementAt(i);
			if (field.getName().equals(name))
				return field;
		}
		return null;
	}

	/**
	 * The note for display in a JEditorPane: its text, author, date and custom fields.
	 */
	public String getHTMLRepresentation() {
		StringBuffer html = new StringBuffer("<html><body>");
		html.append("<p>");
		html.append(escape(note == null ? "" : note).replaceAll("\r\n|\r|\n", "<br>"));
		html.append("</p>");
		String author = "unknown";
		if (annotator != null) {
			author = annotator.getID();
			if (annotator.getName() != null && !"".equals(annotator.getName()) && !annotator.getName().equals(author))
				author += " (" + annotator.getName() + ")";
		}
		html.append("<b>Author:</b> " + escape(author) + "<br>");
		if (date != null)
			html.append("<b>Created:</b> " + escape(DateFormat.getDateTimeInstance().format(date)) + "<br>");
		for (int i = 0; i < customFields.size(); i++) {
			NoteCustomField field = (NoteCustomField) customFields.elementAt(i);
			html.append("<b>" + escape(field.getName()) + ":</b> "
					+ escape(field.getValue() == null ? "" : field.getValue()) + "<br>");
		}
		html.append("</body></html>");
		return html.toString();
	}

	/*
	 * Swing's HTML reader does not know &apos;, so that one is written as a number.
	 */
	static String escape(String s) {
		return GMAOHTMLExport.escapeXMLCharacters(s).replaceAll("&apos;", "&#39;");
	}
}
