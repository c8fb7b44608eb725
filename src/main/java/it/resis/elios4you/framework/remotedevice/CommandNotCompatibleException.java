/*
 * Checked exception for a command that cannot be used, carrying an optional message or an optional
 * cause.
 */
package it.resis.elios4you.framework.remotedevice;

public class CommandNotCompatibleException extends Exception {

	private static final long serialVersionUID = -1236469352058022911L;

	public CommandNotCompatibleException() {
		
	}
	
	public CommandNotCompatibleException(String message) {
		super(message);
	}
	
	public CommandNotCompatibleException(Throwable th) {
		super(th);
	}
}
