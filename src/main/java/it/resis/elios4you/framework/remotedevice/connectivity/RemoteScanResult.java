/*
 * Parses one comma-separated line of the device's Wi-Fi scan list into BSSID, SSID, channel, type,
 * signal strength and security, and exposes them only through getters.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

// Elios4you scan result columns:

//  BSSID,              SSID                             CHANNEL  TYPE  RSSI  SECURITY

public class RemoteScanResult {
	
	private String BSSID;
	private String SSID;
	private int channel;
	private String type;
	private int RSSI;
	private String security;

	public String getBSSID() {
		return BSSID;
	}
	
	public String getSSID() {
		return SSID;
	}
	
	/**
	 * With addQuotes the SSID is wrapped in double quotes; for example, Home becomes "Home".
	 */
	public String getSSID(boolean addQuotes) {
		
		if (addQuotes) {
			return "\"" + SSID + "\"";
		}
		else {
			return SSID;
		}
	}
	
	public int getChannel() {
		return channel;
	}
	
	public String getType() {
		return type;
	}
	
	public int getRSSI() {
		return RSSI;
	}
	
	public String getSecurity() {
		return security;
	}
	
	/**
	 * Tokens are trimmed. Six tokens map in order, while seven tokens skip the second one, so
	 * token 2 becomes the SSID. Any other count, a null line, or a channel or RSSI that is not a
	 * number returns false. A parse failure can leave earlier fields already assigned.
	 */
	public boolean parseFromResponseLine(String resultString) {
		
		if (resultString == null) return false;
		
		try {
			
			String token[] = resultString.split(",");
		
			for (int i=0; i<token.length; i++) {
				token[i] = token[i].trim(); 
			}
			
			//Parsing type behavior #1
			
			if (token.length == 6) {
				this.BSSID = token[0];
				this.SSID = token[1];
				this.channel = Integer.parseInt(token[2]);
				this.type = token[3];
				this.RSSI = Integer.parseInt(token[4]);
				this.security = token[5];
			}
			
			//Parsing type behavior #2
			else if (token.length == 7) {
				this.BSSID = token[0];
				this.SSID = token[2];
				this.channel = Integer.parseInt(token[3]);
				this.type = token[4];
				this.RSSI = Integer.parseInt(token[5]);
				this.security = token[6];
			}
			else {
				return false;
			}
		}
		catch (Exception exc) {
			return false;
		}
		
		return true;
	}
	
	public String toString() {

		String result = "";

		result += "{";
		result += "BSSID: " + this.BSSID;
		result += ", SSID: " + this.SSID;
		result += ", Channel: " + this.channel;
		result += ", Type: " + this.type;
		result += ", RSSI: " + this.RSSI;
		result += ", Security: " + this.security;
		result += "}";
		
		return result;
	}
}
