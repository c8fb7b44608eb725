/*
 * Declares an empty Wi-Fi configuration class with no members.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

public class WiFiConfiguration {
}
