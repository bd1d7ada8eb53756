package com.PelneBex.GMAO;

/**
 * One named value attached to a Note, such as its Language or its Character.
 * The editing dialog refuses a note while any of its fields is empty, so every
 * field the program creates is a required one.
 */
public class NoteCustomField {
	String name;
	String value;
	boolean required;

	public NoteCustomField(String name, String value, boolean required) {
		this.name = name;
		this.value = value;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
