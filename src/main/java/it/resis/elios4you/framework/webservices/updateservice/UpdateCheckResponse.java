/*
 * Holds the parsed reply of the update check call: whether an update is needed, the device
 * identifier and GUID echoed back, and the signature of the newer package. parseSoapResponse fills
 * every field from the first child of the SOAP reply, so it must run before any getter other than
 * isNeedUpdate returns data.
 */
package it.resis.elios4you.framework.webservices.updateservice;

import org.ksoap2.serialization.SoapObject;

public class UpdateCheckResponse {
	private boolean needUpdate = false;
	
	private String imei;
	private String guid;
	private String newVersionSignature;
	
	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}
	
	public String getImei() {
		return imei;
	}
	
	public String getGuid() {
		return guid;
	}

	public String getNewVersionSignature() {
		return newVersionSignature;
	}

	/**
	 * Drops the first dot-separated part of the signature and joins the next three, so "a.1.2.3"
	 * gives "1.2.3"; the signature must have at least four parts and must already be parsed.
	 */
	public String getNewVersion(){
		String[] values=newVersionSignature.split("\\.");
		
		return values[1] + "." + values[2] + "." + values[3];
		
	}
	
	public void parseSoapResponse(SoapObject soapResponse) throws Exception{
		SoapObject root=(SoapObject)soapResponse.getProperty(0);

		// Any value other than a case-insensitive "true", such as "True" or "TRUE" matching and
		// "1" not matching, leaves needUpdate false.
		needUpdate = root.getProperty("NeedUpdate").toString().equalsIgnoreCase("true");
		guid = root.getProperty("Guid").toString(); 
		imei = root.getProperty("Imei").toString();
		newVersionSignature = root.getProperty("NewVersionSignature").toString();
	}
}
