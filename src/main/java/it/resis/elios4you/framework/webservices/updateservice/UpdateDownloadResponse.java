/*
 * Holds the reply of the package download call: the package signature and the package bytes, which
 * arrive as a Base64 string and are decoded here once parseSoapResponse has run.
 */
package it.resis.elios4you.framework.webservices.updateservice;

import android.util.Base64;

import org.ksoap2.serialization.SoapObject;

public class UpdateDownloadResponse {
	private String packageSignature;
	private byte[] binaryData;
	
	public byte[] getBinaryData() {
		return binaryData;
	}

	public String getPackageSignature() {
		return packageSignature;
	}

	
	public void parseSoapResponse(SoapObject soapResponse) throws Exception{
		SoapObject root=(SoapObject)soapResponse.getProperty(0);

		packageSignature=root.getProperty("PackageSignature").toString();
		// Base64.DEFAULT accepts the line breaks that the DEFAULT encoder inserts.
		binaryData = Base64.decode(root.getProperty("BinaryData").toString(), Base64.DEFAULT);
	}
	
}
