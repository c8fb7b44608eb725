/*
 * Whether a connection check repeats in a loop or runs once.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

public enum ConnectionCheckMode {

	LOOP,
	ONE_TIME;
}
