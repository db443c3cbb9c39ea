/*
 * A checked exception for a value that is not valid, which may carry a help id that Helpful
 * callers use to find help for the error.
 */
package uk.co.norrotec.util;

/**
 * A value that is not valid.
 */
public class ValueException extends Exception implements Helpful {
	private static final long serialVersionUID = 1L;
	private final String helpId;

	public ValueException(String message) {
		// The one-argument form leaves the help id null.
		this(null, message);
	}

	public ValueException(String helpId, String message) {
		super(message);
		this.helpId = helpId;
	}

	@Override
	public String getHelpId() {
		return helpId;
	}
}
