/*
 * Plain holder of public fields for one set of Wi-Fi connection diagnostic values.
 */
package it.resis.elios4you.framework.wifi;

public class WiFiDiagnosticData {
	public boolean directMode;
	public int androidSignal;
	public int deviceSignal;
	public String localIpAddress;
	public String remoteIpAddress;
	public String wifiName;
	public int channel;
}
