/*
 * Classifies saved configurations and scan results into one of four security names, writes a
 * chosen name and password back into a WifiConfiguration, and turns a scan result into a label for
 * the user. The same string constants tie these together, and any name other than WEP, PSK or EAP
 * is set up as an open network.
 */
package it.resis.elios4you.framework.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;

/**
 * Wi-Fi security as a string: OPEN, WEP, PSK or EAP.
 */
public class ConfigurationSecuritiesV8 extends ConfigurationSecurities {

	static final String OPEN = "OPEN";
	static final String WEP = "WEP";
	static final String PSK = "PSK";
	static final String EAP = "EAP";

	@Override
	public String getWifiConfigurationSecurity(WifiConfiguration config) {
		// Checked in the order PSK, EAP, WEP; a configuration with none of these key management
		// flags and no first WEP key counts as open.
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
			return PSK;
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
			return EAP;
		if (config.wepKeys[0] != null)
			return WEP;
		return OPEN;
	}

	@Override
	public void setupSecurity(WifiConfiguration config, String security, String password) {
		// Every bit set is cleared first so that flags from the previous security type do not
		// carry over.
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		if (WEP.equals(security)) {
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			if (password != null && password.length() > 0) {
				// 10, 26 or 58 hex digits are a raw key, anything else is an ASCII key
				int length = password.length();
				// For example the 5-character key abcde is stored wrapped in double quotes, while
				// 10 hex digits are stored as typed.
				if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*"))
					config.wepKeys[0] = password;
				else
					config.wepKeys[0] = '"' + password + '"';
			}
			// Only key slot 0 is written, so it is set as the transmit key.
			config.wepTxKeyIndex = 0;
		} else if (PSK.equals(security)) {
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			// A null or empty password leaves the key field as it was.
			if (password != null && password.length() > 0) {
				// 64 hex digits are a raw key, anything else is a passphrase
				if (password.length() == 64 && password.matches("[0-9A-Fa-f]*"))
					config.preSharedKey = password;
				else
					config.preSharedKey = '"' + password + '"';
			}
		} else if (EAP.equals(security)) {
			config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			if (password != null && password.length() > 0)
				config.enterpriseConfig.setPassword(password);
		} else {
			config.allowedKeyManagement.set(KeyMgmt.NONE);
		}
	}

	@Override
	public String getScanResultSecurity(ScanResult scanResult) {
		final String cap = scanResult.capabilities;
		if (cap == null)
			return OPEN;
		// EAP first: "[WPA2-EAP-CCMP]" must not be taken for PSK
		if (cap.contains(EAP))
			return EAP;
		if (cap.contains(PSK))
			return PSK;
		if (cap.contains(WEP))
			return WEP;
		return OPEN;
	}

	@Override
	public String getDisplaySecirityString(ScanResult scanResult) {
		final String security = getScanResultSecurity(scanResult);
		if (PSK.equals(security)) {
			// Capabilities such as [WPA-PSK-CCMP][WPA2-PSK-CCMP] contain both markers and give the
			// combined label; an RSN- marker counts as WPA2.
			boolean wpa = scanResult.capabilities.contains("WPA-");
			boolean wpa2 = scanResult.capabilities.contains("WPA2-") || scanResult.capabilities.contains("RSN-");
			if (wpa && wpa2)
				return "WPA/WPA2 PSK";
			if (wpa2)
				return "WPA2 PSK";
			return "WPA PSK";
		}
		if (EAP.equals(security))
			return "802.1x EAP";
		if (WEP.equals(security))
			return "WEP";
		return "Open";
	}

	@Override
	public boolean isOpenNetwork(String security) {
		return OPEN.equals(security);
	}
}
