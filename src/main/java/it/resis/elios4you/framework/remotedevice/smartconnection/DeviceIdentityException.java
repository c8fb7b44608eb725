package it.resis.elios4you.framework.remotedevice.smartconnection;

/**
 * This class represents an exception related to the device identity.
 */
public class DeviceIdentityException extends Exception {
	/**
	 * Fixes the serialized form's version; change it only when the serialized shape changes.
	 */
	private static final long serialVersionUID = 6206254593573761388L;

	public DeviceIdentityException() {
		super();
	}

	public DeviceIdentityException(String message) {
		super(message);
	}

	public DeviceIdentityException(Throwable t) {
		super(t);
	}
}
