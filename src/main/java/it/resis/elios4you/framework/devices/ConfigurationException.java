package it.resis.elios4you.framework.devices;

/**
 * A configuration could not be read, written or used.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException() {
		super();
	}
	
	public ConfigurationException(String message) {
		super(message);
	}
	
	public ConfigurationException(Throwable th) {
		super(th);
	}
}
