/*
 * Downloads a stored file by sending email, password and file name to the GetBackupFile SOAP
 * method. The first reply property is decoded from Base64 into bytes.
 */
package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;
import android.util.Base64;

import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class GetBackupFile extends WebServiceBase {

    private static final String methodName = "GetBackupFile";

    public GetBackupFile(Context context) {
        super(context);
        this.configuration.setSoapAction("ApplicationService.asmx");
    }

    /**
     * Get a file
     * @param fileName Il nome del file è nella forma: email_xxxx.zip
     */
    public byte[] getBackupFile(
            String userEmail,
            String password,
            String fileName
    ) throws Exception {

        ArrayList<WebServiceCallProperty> properties = new ArrayList<WebServiceCallProperty>();

        properties.add(new WebServiceCallProperty("userEmail", userEmail));
        properties.add(new WebServiceCallProperty("password", password));
        properties.add(new WebServiceCallProperty("fileName", fileName));

        // Null here covers both missing connectivity and any failed call, and the method passes it
        // on unchanged.
        SoapObject response = callWebService(methodName, properties);

        if (response == null)
            return null;

        // The whole first property is read as Base64. Base64.decode throws
        // IllegalArgumentException on invalid text, and that exception reaches the caller.
        String base64Buffer = response.getProperty(0).toString();
        byte[] retVal = Base64.decode(base64Buffer, Base64.DEFAULT);

        return retVal;
    }
}
