/*
 * Connection status with a numeric code and a display text. getDescription picks the text by code,
 * so 0, 1 and 2 give Idle, Connected and No connection.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

public enum CommunicationStatus {

	IDLE(0),
	CONNECTED(1),
	NO_CONNECTION(2);
	
	private int code;
	
	CommunicationStatus(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getDescription() {
		
		String result = null;
		
		switch(code) {
		
			case 0: // IDLE
				result = "Idle";
				break;
				
			case 1: // CONNECTED
				result = "Connected";
				break;
				
			case 2: // NO_CONNECTION
				result = "No connection";
				break;
		}
		
		return result;
	}
}
