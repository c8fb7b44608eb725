/*
 * Checked exception carrying no message, fields or cause of its own.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

/**
 * The Class InvalidDataException.
 */
public class InvalidDataException extends Exception {

	private static final long serialVersionUID = -6448384578992419285L;

}
