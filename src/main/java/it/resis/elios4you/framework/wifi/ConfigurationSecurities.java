/*
 * Declares Wi-Fi security operations: reading and setting the security of a WifiConfiguration,
 * reading it from a ScanResult, and testing for open networks. newInstance always returns a
 * ConfigurationSecuritiesV8.
 */
package it.resis.elios4you.framework.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

public abstract class ConfigurationSecurities {
	public abstract String getWifiConfigurationSecurity(WifiConfiguration config);
	public abstract void setupSecurity(WifiConfiguration config, String security, String password);
	public abstract String getScanResultSecurity(ScanResult scanResult);
	public abstract String getDisplaySecirityString(ScanResult scanResult);
	public abstract boolean isOpenNetwork(String security);
	
	public static ConfigurationSecurities newInstance() {
		return new ConfigurationSecuritiesV8();
	}
}
