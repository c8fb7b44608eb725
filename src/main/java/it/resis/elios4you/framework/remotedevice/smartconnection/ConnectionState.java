package it.resis.elios4you.framework.remotedevice.smartconnection;

/**
 * Represents the Connection state
 */
public enum ConnectionState {
	/**
	 * Declaration order sets ordinal() and compareTo, so reordering changes both.
	 */
	CONNECTING,
	CONNECTED,
	DISCONNECTING,
	DISCONNECTED
}
