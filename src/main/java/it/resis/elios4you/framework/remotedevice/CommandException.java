package it.resis.elios4you.framework.remotedevice;

/**
 * A command sent to a remote device failed or got an unexpected reply.
 */
public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandException() {
		super();
	}
	
	public CommandException(String message) {
		super(message);
	}
	
	public CommandException(Throwable th) {
		super(th);
	}
}
