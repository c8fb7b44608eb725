/*
 * Checked exception for format errors, created with no detail, with a message, or with a wrapped
 * cause.
 */
package it.resis.elios4you.framework.devices;

public class InvalidFormatException extends Exception {

	
	private static final long serialVersionUID = -5123191574192977042L;

	public InvalidFormatException() {
		super();
	}

	public InvalidFormatException(String errorMessage) {
		super(errorMessage);
	}

	public InvalidFormatException(Exception cause) {
		super(cause);
	}
}
