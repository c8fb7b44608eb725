/*
 * Result of checking whether the connected hardware is supported.
 */
package it.resis.elios4you.framework.remotedevice;

public enum HardwareCompatibility {

	COMPATIBLE,
	NOT_COMPATIBLE,
	UNKNOWN_HARDWARE
	
}
