package it.resis.elios4you.framework.remotedevice.smartconnection;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import it.resis.elios4you.framework.remotedevice.connectivity.RemoteScanResult;
import it.resis.elios4you.framework.remotedevice.connectivity.RemoteWiFiConfiguration;

import java.util.HashMap;

/**
 * Holds the connection settings
 */
public class ConnectionConfiguration implements Parcelable {
	public static final String SHARED_PREFERENCE_NAME = "connectionConfiguration";

	public static final String ENCRYPTION_OFF = "off";
	public static final String ENCRYPTION_SIMPLE = "simple";
	public static final String ENCRYPTION_AES128 = "aes128";

	public static final String RELAY_MODE_OFF = "off";
	public static final String RELAY_MODE_ON = "on";
	public static final String RELAY_MODE_AUTO = "auto";

	/**
	 * These static fields are shared by all instances. They are neither saved to SharedPreferences
	 * nor written to a parcel.
	 */
	public static ScanResult scanResult;
	public static RemoteScanResult remoteScanResult;
	public static String discoveryCode;
	public static RemoteWiFiConfiguration remoteWiFiConfiguration;
	public static String alphanumericOrNumericCode;

	/**
	 * Every value is held as a string; the numeric and boolean getters parse it on each read.
	 */
	private HashMap<String, String> parameters = null;

	/**
	 * Constructs a new ConnectionConfiguration
	 */
	public ConnectionConfiguration() {
		parameters = new HashMap<String, String>();
	}

	private ConnectionConfiguration(Parcel parcel) {
		parameters = new HashMap<String, String>();
		int count = parcel.readInt();
		for (int i = 0; i < count; i++) {
			String key = parcel.readString();
			parameters.put(key, parcel.readString());
		}
	}

	public String get(String key) {
		return parameters.get(key);
	}

	public void set(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * The identity of the remote device
	 */
	public void setDeviceIdentity(String deviceIdentity) {
		set("deviceIdentity", deviceIdentity);
	}

	public String getDeviceIdentity() {
		return get("deviceIdentity");
	}

	/**
	 * The direct mode is true if the "directMode" parameter is set to "1"
	 */
	public boolean isDirectMode() {
		// An absent key reads as false instead of throwing.
		return parameters.containsKey("directMode")
				&& get("directMode").equals("1");
	}

	public void setDirectMode(boolean directMode) {
		set("directMode", (directMode == true ? "1" : "0"));
	}

	public boolean isDirectModeIntent() {
		// As with isDirectMode, an absent key reads as false.
		return "1".equals(get("directModeIntent"));
	}

	public void setDirectModeIntent(boolean directModeIntent) {
		set("directModeIntent", (directModeIntent == true ? "1" : "0"));
	}

	/**
	 * Wi-Fi network settings
	 */
	public String getWifiPassword() {
		return get("wifiPassword");
	}

	public void setWifiPassword(String wifiPassword) {
		set("wifiPassword", wifiPassword);
	}

	public String getWifiSSID() {
		return get("wifiSSID");
	}

	public void setWifiSSID(String wifiSSID) {
		set("wifiSSID", wifiSSID);
	}

	public String getWifiBSSID() {
		return get("wifiBSSID");
	}

	public void setWifiBSSID(String wifiBBSID) {
		set("wifiBSSID", wifiBBSID);
	}

	/**
	 * The address used in direct mode
	 */
	public void setDirectModeAddress(String directModeCso) {
		set("directModeAddress", directModeCso);
	}

	public String getDirectModeAddress() {
		return get("directModeAddress");
	}

	/**
	 * The remote device endpoint address and port
	 */
	public void setDeviceAddress(String deviceAddress) {
		set("deviceAddress", deviceAddress);
	}

	public String getDeviceAddress() {
		return get("deviceAddress");
	}

	public int getDevicePort() {
		// Throws NumberFormatException when the port is absent or not numeric.
		return Integer.valueOf(get("devicePort"));
	}

	public void setDevicePort(int devicePort) {
		set("devicePort", String.valueOf(devicePort));
	}

	/**
	 * User specified static IP address
	 */
	public void setStaticAddress(String staticAddress) {
		set("staticAddress", staticAddress);
	}

	public String getStaticAddress() {
		return get("staticAddress");
	}

	public void setUseStaticIp(boolean use) {
		set("useStaticIp", (use == true ? "true" : "false"));
	}

	public boolean getUseStaticIp() {
		// Needs useStaticIp to be set, as init does; an absent key throws NullPointerException.
		return get("useStaticIp").equals("true");
	}

	/**
	 * The encryption mode
	 */
	public void setEncryptionMode(String encryptionMode) {
		set("encryptionMode", encryptionMode);
	}

	public void setConnServiceAddress(String address) {
		set("connServiceAddress", address);
	}

	public String getConnServiceAddress() {
		return get("connServiceAddress");
	}

	public void setConnServicePort(int port) {
		set("connServicePort", String.valueOf(port));
	}

	public int getConnServicePort() {
		// Throws NumberFormatException when the port is absent or not numeric.
		return Integer.valueOf(get("connServicePort"));
	}

	public void setSecurityPin(String securityPin) {
		set("securityPin", securityPin);
	}

	public String getSecurityPin() {
		return get("securityPin");
	}

	public void setRelayMode(String relayMode) {
		set("relayMode", relayMode);
	}

	public String getRelayMode() {
		return get("relayMode");
	}

	/**
	 * The cached address of the Relay
	 */
	public void setRelayCachedAddress(String relayCachedAddress) {
		set("relayCachedAddress", relayCachedAddress);
	}

	public String getRelayCachedAddress() {
		return get("relayCachedAddress");
	}

	/**
	 * The cached port of the Relay
	 */
	public void setRelayCachedPort(String relayCachedPort) {
		set("relayCachedPort", relayCachedPort);
	}

	public String getRelayCachedPort() {
		return get("relayCachedPort");
	}

	public String getRelayAppId() {
		return get("relayAppId");
	}

	public void setRelayAppId(String relayAppId) {
		set("relayAppId", relayAppId);
	}

	/**
	 * A fixed address or port the code names (the device's own access point, the relay connection
	 * service, the discovery broadcast) as a setting: the String stored under key in the default
	 * preferences (configuration_preset can set it), else the code's own value.
	 */
	public static String getPreset(Context context, String key, String value) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, value);
	}

	/**
	 * Store all the parameters using SharedPreferences
	 */
	public void saveToSharedPreferences(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		settings.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
			}
		});

		// Keys are only added or overwritten, so a key missing from parameters keeps its stored
		// value. commit writes synchronously.
		SharedPreferences.Editor settingsEditor = settings.edit();
		for (String key : parameters.keySet()) {
			settingsEditor.putString(key, parameters.get(key));
		}

		settingsEditor.commit();
	}

	/**
	 * Load all the connection parameters from SharedPreferences
	 */
	public void loadFromSharedPreferences(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) settings
				.getAll();

		// Replaces the whole map and drops anything set before loading; the defaults of init stand
		// where nothing is stored. Stored values must be strings, as saveToSharedPreferences writes them.
		parameters = new HashMap<String, String>();
		init();
		for (String key : map.keySet()) {
			parameters.put(key, map.get(key));
		}
	}

	public static void clearSharedPreferences(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit();
		// Removes every stored key, not only the keys of one instance.
		settingsEditor.clear();
		settingsEditor.commit();
	}

	/**
	 * List all the parameters contained in the configuration
	 */
	public String listAllParameters() {
		// The trailing ", " is trimmed, and an empty map gives "{}". Example: "{a: 1, b: 2}", in
		// HashMap iteration order.
		String s = "{";
		for (String key : parameters.keySet()) {
			s += key + ": " + parameters.get(key) + ", ";
		}

		if (s.length() > 1) {
			s = s.substring(0, s.length() - 2);
		}
		return s + "}";
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The count is written first, then each key and its value, in HashMap iteration order.
		parcel.writeInt(parameters.size());
		for (String key : parameters.keySet()) {
			parcel.writeString(key);
			parcel.writeString(parameters.get(key));
		}
	}

	/**
	 * Describes special contents of the parcel
	 * 
	 * @return always 0
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Static member for parcelable interface
	 */
	public static final Parcelable.Creator<ConnectionConfiguration> CREATOR = new Parcelable.Creator<ConnectionConfiguration>() {
		public ConnectionConfiguration createFromParcel(Parcel in) {
			return new ConnectionConfiguration(in);
		}

		public ConnectionConfiguration[] newArray(int size) {
			return new ConnectionConfiguration[size];
		}
	};

	/**
	 * Sets defaults for a fresh configuration. directModeIntent, the Wi-Fi values, the security
	 * PIN and the relay cache entries stay unset.
	 */
	public void init() {
		setDeviceIdentity("");
		setConnServiceAddress("");
		setConnServicePort(1433);
		setDirectMode(false);
		setUseStaticIp(false);
		setDeviceAddress("");
		setDevicePort(5001);
		setRelayMode(RELAY_MODE_OFF);
	}


}
