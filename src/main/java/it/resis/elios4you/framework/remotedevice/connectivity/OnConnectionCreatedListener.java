/*
 * Callback called once a connection has been established.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

public interface OnConnectionCreatedListener {

	void onConnectionEstablished();
}
