/*
 * Collects identity and firmware details from device response lines fed in one at a time. It
 * exposes the versions as raw text, as VersionSignature objects, or as dotted version strings.
 * Each field starts empty and keeps its last parsed value. getWiFiInfo joins the Wi-Fi hardware
 * and module versions into one display string.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.versioning.VersionSignature;

public class DeviceInfo {
	private String topModuleFirmwareVersion = "";
	private String bottomModuleFirmwareVersion = "";
	private String serialNumber = "";
	private String wifiHw = "";
	private String s2wAppVer = "";
	private String s2wGepsVer = "";
	private String s2wWlanVer = "";
	
	public VersionSignature getTopModuleVersionSignature() {
		return VersionSignature.parseString(topModuleFirmwareVersion);
	}
	
	public String getTopModuleFirmwareVersion() {
		return topModuleFirmwareVersion;
	}
	
	public String getTopModuleFirmwareVersionSequence() {
		return versionConverter(topModuleFirmwareVersion);
	}
	
	public String getBottomModuleFirmwareVersion() {
		return bottomModuleFirmwareVersion;
	}
		
	public VersionSignature getBottomModuleFirmwareVersionSignature() {
		return VersionSignature.parseString(bottomModuleFirmwareVersion);
	}
	
	public String getBottomModuleFirmwareVersionSequence() {
		return versionConverter(bottomModuleFirmwareVersion);
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public void parseCommandResponseLine(String line) {
		// Prefixes are tested in order and the first match wins, and lines with no known prefix
		// are ignored. replace strips every occurrence of the prefix text, not only the leading
		// one.
		if (line.startsWith("FWTOP="))
			topModuleFirmwareVersion = line.replace("FWTOP=", "");
		else
			if (line.startsWith("FWBTM="))
				bottomModuleFirmwareVersion = line.replace("FWBTM=", "");
			else
				if (line.startsWith("SN="))
					serialNumber = line.replace("SN=", "");
				else if (line.startsWith("HW WIFI=")) {
					wifiHw = line.replace("HW WIFI=", "");
				}
				else if (line.startsWith("S2W APP VERSION=")) {
					s2wAppVer = line.replace("S2W APP VERSION=", "");
				}
				else if (line.startsWith("S2W GEPS VERSION=")) {
					s2wGepsVer = line.replace("S2W GEPS VERSION=", "");
				}
				else if (line.startsWith("S2W WLAN VERSION=")) {
					s2wWlanVer = line.replace("S2W WLAN VERSION=", "");
				}
	}
	
	public String getWiFiInfo() {
		return String.format("Wifi: %s Fw=%s/%s/%s", wifiHw, s2wAppVer, s2wGepsVer, s2wWlanVer);
	}
	
	// Converts "V<n>build<b>" into "<n / 256>.<n % 256>.<b>"
	private static String versionConverter(String version){
		if(version!=null && !version.isEmpty()){
			// The input must contain "build" followed by an integer, and the part before it must
			// be an integer once V is removed; otherwise split indexing or parseInt throws.
			String ver2 = version.split("build")[1];
			int build=Integer.parseInt(ver2);
					
			String ver1 = version.split("build")[0];
		    ver1 = ver1.toUpperCase();
			ver1 = ver1.replace("V", "");
			
		    int versionTot = Integer.parseInt(ver1);

		    // Example: "V258build7" gives versionTot 258, major 1, minor 2 and build 7, returning
		    // "1.2.7".
		    int major = versionTot / 256;
		    int minor = versionTot % 256;
		
		    version =  String.valueOf(major) + "." + String.valueOf(minor) + "." +  String.valueOf(build);
		    return version;
		}
		else
			return "";	
	}
}
