/*
 * Holds Wi-Fi and remote-device connection settings and persists them in the app's default
 * SharedPreferences. load reads the persisted fields from fixed keys, with defaults, and save
 * writes them back under the same keys. create resets those fields, except compatibilityLevel, to
 * the defaults that load uses for absent keys, without touching storage. Setters that call
 * setIsChanging mark the object as changed. The scan results, remote configuration, user Wi-Fi id
 * and indirect SSID stay in memory only.
 */
package it.resis.elios4you.framework.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.preference.PreferenceManager;

import it.resis.elios4you.framework.remotedevice.connectivity.RemoteScanResult;
import it.resis.elios4you.framework.remotedevice.connectivity.RemoteWiFiConfiguration;

public class WiFiSettings {
	
	/**
	 * Values stored in connectionType; they equal the DIRECT and INDIRECT ids of
	 * WifiConnectionType.
	 */
	public static final int CONNECTION_DIRECT   = 1;
	public static final int CONNECTION_INDIRECT = 2;
	
	/**
	 * Values for relayConnectionMode; create and load both default to RELAY_MODE_AUTO.
	 */
	public static final int RELAY_MODE_OFF = 0;
	public static final int RELAY_MODE_ON  = 1;
	public static final int RELAY_MODE_AUTO  = 2;
		
	/**
	 * changing is set through setIsChanging and cleared by save, create and load. needSave changes
	 * only through setNeedSave and is cleared by save.
	 */
	private boolean changing = false;
	private boolean needSave = false;
	
	public void setNeedSave(boolean needSave)
	{
		this.needSave = needSave;
	}
	
	public boolean getNeedSave()
	{
		return this.needSave; 
	}
	
	public boolean isChanging()
	{
		return changing; 
	}	
	
	/**
	 * Only some setters call this. Compatibility level, indirect SSID, device type, check PIN and
	 * relay mode change without setting changing.
	 */
	private void setIsChanging()
	{
		changing = true; 
	}	
	
	private int compatibilityLevel;
	public int getCompatibilityLevel() {
		return compatibilityLevel;
	}
	public void setCompatibilityLevel(int compatibilityLevel) {
		this.compatibilityLevel = compatibilityLevel;
	}
	
	private RemoteWiFiConfiguration remoteWiFiConfiguration;
	public RemoteWiFiConfiguration getRemoteWiFiConfiguration() {
		return remoteWiFiConfiguration;
	}
	public void setRemoteWiFiConfiguration(RemoteWiFiConfiguration remoteWiFiConfiguration) {
		this.remoteWiFiConfiguration = remoteWiFiConfiguration;
		setIsChanging();
	}	
	
	private RemoteScanResult remoteScanResult;
	public RemoteScanResult getRemoteScanResult() {
		return remoteScanResult;
	}
	public void setRemoteScanResult(RemoteScanResult remoteScanResult) {
		this.remoteScanResult = remoteScanResult;
		setIsChanging();
	}
	
	private ScanResult localScanResult;
	public ScanResult getLocalScanResult() {
		return localScanResult;
	}
	public void setLocalScanResult(ScanResult localScanResult) {
		this.localScanResult = localScanResult;
		setIsChanging();
	}

	private String serialCode;
	public String getSerialCode() {
		return serialCode;
	}

	public void setSerialCode(String serialCode) {
		this.serialCode = serialCode;
		setIsChanging();
	}

	private String SSID;
	public String getSSID() {
		return SSID;
	}
	
	public void setSSID(String sSID) {
		SSID = sSID;
		setIsChanging();
	}

	private String BSSID;
	public String getBSSID() {
		return BSSID;
	}
	
	public void setBSSID(String bSSID) {
		BSSID = bSSID;
		setIsChanging();
	}

	private String indirectSSID;
	public String getIndirectSSID() {
		return indirectSSID;
	}
	
	public void setIndirectSSID(String indirectSSID) {
		this.indirectSSID = indirectSSID;
	}	
	
	private String password;
	public String getPassword()
	{
		return this.password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
		setIsChanging();
	}
	
	private int connectionType;	
	public int getConnectionType() {
		return connectionType;
	}
	
	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
		setIsChanging();
	}
	
	private String userWiFiId;
	public String getUserWiFiId() {
		return userWiFiId;
	}
	
	public void setUserWiFiId(String userWiFiId) {
		this.userWiFiId = userWiFiId;
		setIsChanging();
	}
	
	private String remoteDeviceAddress;
	public String getRemoteDeviceAddress() {
		return remoteDeviceAddress;
	}
	
	public void setRemoteDeviceAddress(String remoteDeviceAddress) {
		this.remoteDeviceAddress = remoteDeviceAddress;
		setIsChanging();
	}
	
	private String remoteDevicePort;
	public String getRemoteDevicePort() {
		return remoteDevicePort;
	}
	
	public void setRemoteDevicePort(String remoteDevicePort) {
		this.remoteDevicePort = remoteDevicePort;
		setIsChanging();
	}

	private String remoteDeviceType;
	public String getRemoteDeviceType() {
		return remoteDeviceType;
	}
	
	public void setRemoteDeviceType(String remoteDeviceType) {
		this.remoteDeviceType = remoteDeviceType;
	}

	private boolean useStaticIp;
	public boolean getUseStaticIp() {
		return useStaticIp;
	}
	public void setUseStaticIp(boolean useStaticIp) {
		this.useStaticIp = useStaticIp;
		setIsChanging();
	}

	
	/**
	 * These have no accessors; they change only through create and load, and save writes them.
	 */
	private boolean useAlternativeIpAddress;
	private String alternativeIpAddress;
	
	private String deviceCheckPin;
	public String getDeviceCheckPin() {
		return deviceCheckPin;
	}
	public void setDeviceCheckPin(String deviceCheckPin) {
		this.deviceCheckPin = deviceCheckPin;
	}
	
	private int relayConnectionMode;
	public int getRelayConnectionMode() {
		return relayConnectionMode;
	}
	public void setRelayConnectionMode(int relayConnectionMode) {
		this.relayConnectionMode = relayConnectionMode;
	}
	
	/**
	 * Reads userWiFiId as a decimal int and returns it in hex, so "255" gives "ff" and "-1" gives
	 * "ffffffff". Text that is not a number makes parseInt throw NumberFormatException.
	 */
	public String getWiFiHexId()
	{
		if(userWiFiId == null)
			return null;
		else
			return Integer.toHexString(Integer.parseInt(userWiFiId));
	}
	
	/**
	 * Each key here must match the one in load. Some keys differ from the field names:
	 * connectionType is stored as wifiConnectionType, SSID as networkSSID and password as
	 * wiFiPassword.
	 */
	public void save(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("remoteDeviceAddress", this.remoteDeviceAddress);
		editor.putString("remoteDevicePort", this.remoteDevicePort);
		editor.putString("remoteDeviceType", this.remoteDeviceType);
		editor.putBoolean("useStaticIp", this.useStaticIp);
		editor.putInt("wifiConnectionType", this.connectionType);
		editor.putString("networkSSID", this.SSID);
		editor.putString("BSSID", this.BSSID);
		editor.putString("serialCode", this.serialCode);
		editor.putString("wiFiPassword", this.password);
		editor.putBoolean("useAlternativeIpAddress", this.useAlternativeIpAddress);
		editor.putString("alternativeIpAddress", this.alternativeIpAddress);
		editor.putInt("compatibilityLevel", this.compatibilityLevel);
		editor.putString("deviceCheckPin", this.deviceCheckPin);
		editor.putInt("relayConnectionMode", this.relayConnectionMode);
		
		// commit writes before returning; the flags below are cleared whatever it returns.
		editor.commit();
		
		this.changing = false;
		this.needSave = false;
	}
	
	/**
	 * needSave, userWiFiId and compatibilityLevel keep their current values.
	 */
	public void create()
	{
		this.remoteDeviceAddress = null;
		this.useStaticIp = false;
		this.remoteDevicePort = "5001";
		this.remoteDeviceType = "Elios4you";
		this.connectionType = CONNECTION_DIRECT;
		this.SSID = "E4U";
		this.BSSID = "";
		this.serialCode = "---";
		this.password = null;
		this.indirectSSID = null;
		this.useAlternativeIpAddress = false;
		this.alternativeIpAddress = null;
		this.changing = false;
		this.deviceCheckPin = "";
		this.relayConnectionMode = WiFiSettings.RELAY_MODE_AUTO;
	}
	
	/**
	 * Each default matches what create sets, and compatibilityLevel falls back to 0.
	 */
	public void load(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		this.remoteDeviceAddress = settings.getString("remoteDeviceAddress", null);
		this.remoteDevicePort = settings.getString("remoteDevicePort", "5001");
		this.remoteDeviceType = settings.getString("remoteDeviceType", "Elios4you");
		this.useStaticIp = settings.getBoolean("useStaticIp", false);
		this.connectionType = settings.getInt("wifiConnectionType", CONNECTION_DIRECT);
		this.SSID = settings.getString("networkSSID", "E4U");
		this.BSSID = settings.getString("BSSID", "");
		this.serialCode = settings.getString("serialCode", "---");
		// Removes every double-quote character, so a serial stored inside quotes comes back
		// without them.
		this.serialCode = this.serialCode.replace("\"", "");
		this.password = settings.getString("wiFiPassword", null);
		this.useAlternativeIpAddress = settings.getBoolean("useAlternativeIpAddress", false);
		this.alternativeIpAddress = settings.getString("alternativeIpAddress", null);
		this.compatibilityLevel = settings.getInt("compatibilityLevel", 0);
		this.deviceCheckPin = settings.getString("deviceCheckPin", "");
		this.relayConnectionMode = settings.getInt("relayConnectionMode", WiFiSettings.RELAY_MODE_AUTO);
		this.changing =false;

		this.remoteDeviceAddress = settings.getString("remoteDeviceAddress", null);
		this.remoteDevicePort = settings.getString("remoteDevicePort", "5001");		
		this.connectionType = settings.getInt("wifiConnectionType", CONNECTION_DIRECT);
		this.SSID = settings.getString("networkSSID", "E4U");
		this.serialCode = settings.getString("serialCode", "---");
		this.serialCode = this.serialCode.replace("\"", "");

	}
	
	/**
	 * Builds one aligned line per field. The password shows only as <null>, <empty> or a single
	 * asterisk, never as its text.
	 */
	public String toString()
	{
		String res = "";
		
		res += "remoteDeviceAddress       : " + this.remoteDeviceAddress;
		res += "\nremoteDevicePort         : " + this.remoteDevicePort;
		res += "\nuseStaticIp              : " + String.valueOf(this.useStaticIp);
		res += "\nconnectionType           : " + String.valueOf(this.connectionType);
		res += "\nSSID                     : " + this.SSID;
		res += "\nBSSID                    : " + this.BSSID;
		res += "\nserialCode               : " + this.serialCode;
		res += (this.password!=null?("\npassword                 : " + String.valueOf(this.password.length() == 0?"<empty>":"*")):"\npassword                 : " + "<null>");
		res += "\nuseAlternativeIpAddress  : " + String.valueOf(this.useAlternativeIpAddress);
		res += "\nalternativeIpAddress     : " + this.alternativeIpAddress;
		res += "\ndeviceCheckPin           : " + this.deviceCheckPin;
		res += "\nrelayConnectionMode      : " + String.valueOf(this.relayConnectionMode);
		res += "\ncompatibilityLevel       : " + String.valueOf(this.compatibilityLevel);
		
		return res;
	}
}
