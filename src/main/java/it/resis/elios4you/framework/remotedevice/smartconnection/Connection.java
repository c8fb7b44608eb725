package it.resis.elios4you.framework.remotedevice.smartconnection;

import android.content.Context;

/**
 * Base interface class for a generic remote device connection
 * Provide a common base class to extend any transport.
 */
public abstract class Connection implements IConnection {
	/**
	 * This field is static, so every Connection shares it. It counts all instances created and is
	 * not a per-connection value.
	 */
	protected static int id;

	/**
	 * The state is not set here, so getState returns null until a subclass assigns it.
	 */
	protected ConnectionState state;
	protected ConnectionConfiguration configuration = null;
	protected Context context = null;
	
	public ConnectionState getState() {
		return state;
	}
	
	/**
	* Constructor taking the context of the connection
	*/
	public Connection(Context context) {
		id++;
		this.context = context;
	}
	
	/**
	* Context for this connection
	*/
	public Context getContext() {
		return context;
	}
	
	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}
}
