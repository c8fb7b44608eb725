/*
 * Checked exception for connection failures; callers can throw it empty, with a message, or
 * wrapping a cause.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = 882239644544837733L;

	public ConnectionException() {
		super();
	}
	
	public ConnectionException(String message) {
		super(message);
	}
	
	/**
	 * The message becomes the cause's toString, or null when the cause is null.
	 */
	public ConnectionException(Throwable t) {
		super(t);
	}
}
