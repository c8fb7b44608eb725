package it.resis.elios4you.framework.remotedevice.connectivity;

/**
 * Public fields with no checks. useDHCP defaults to false and securityType to 2.
 */
public class RemoteWiFiConfiguration {
	
	public boolean useDHCP = false;
	public String ip;
	public String networkMask;
	public String dns1;
	public String dns2;
	public String gateway;
	
	//Service set IDentifier
	public String SSID;
	
	//Wi-Fi Security type 
	public int securityType = 2;
	
	//Wi-Fi password
	public String password;

}
