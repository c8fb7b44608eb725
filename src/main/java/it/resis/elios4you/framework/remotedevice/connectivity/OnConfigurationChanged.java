/*
 * Callback called when a configuration changes.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

public interface OnConfigurationChanged {

	void onConfigurationChanged();
}
