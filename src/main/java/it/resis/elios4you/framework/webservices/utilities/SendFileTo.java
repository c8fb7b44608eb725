/*
 * Sends a file through the ApplicationService SOAP endpoint. The file bytes are Base64-encoded and
 * sent along with a recipient address, subject, message body and file name.
 */
package it.resis.elios4you.framework.webservices.utilities;

import android.content.Context;
import android.util.Base64;

import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class SendFileTo extends WebServiceBase {

	private String methodName="SendFileTo";

	public SendFileTo(Context context) {
		super(context);
		configuration.setSoapAction("ApplicationService.asmx");
	}
	
	public boolean sendFileTo(String toAddress, String subject, String body, byte[] fileContent, String fileName) throws Exception {
		ArrayList<WebServiceCallProperty> callProperties=new ArrayList<WebServiceCallProperty>();

		callProperties.add(new WebServiceCallProperty("toAddress", toAddress));
		callProperties.add(new WebServiceCallProperty("subject", subject));
		callProperties.add(new WebServiceCallProperty("message", body));
		// The DEFAULT flag inserts line breaks into long output, and the receiving side must
		// accept them.
		callProperties.add(new WebServiceCallProperty("buffer", Base64.encodeToString(fileContent, Base64.DEFAULT)));
		callProperties.add(new WebServiceCallProperty("fileName", fileName));

		SoapObject response = callWebService(methodName, callProperties);
		
		// A null response counts as failure, and so does any reply whose first property is not
		// exactly "OK", since the check is case-sensitive.
		if ( response == null)
			return false;
		
		return response.getProperty(0).toString().equals("OK");
	}
}
