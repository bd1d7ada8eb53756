package com.PelneBex.GMAO;

/**
 * Signals that an annotator is banned.
 */
public class GMAOAnnotatorBannedException extends Exception {
	// Constructors
	public GMAOAnnotatorBannedException() {
	}
	/**
	 * info becomes the exception's message.
	 */
	public GMAOAnnotatorBannedException(String info) {
		super(info);
	}
}
