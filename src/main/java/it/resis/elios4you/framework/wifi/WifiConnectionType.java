/*
 * Enumerates Wi-Fi connection types, each carrying the integer id that getValue returns.
 */
package it.resis.elios4you.framework.wifi;

public enum WifiConnectionType {
	NOT_CONFIGURED(0),
	DIRECT(1),
	INDIRECT(2);
	
	private final int id;
	
	WifiConnectionType(int idVal)
	{
		id = idVal;
	}
	public int getValue() { return id; }
}
