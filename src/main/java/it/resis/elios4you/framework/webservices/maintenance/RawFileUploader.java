/*
 * Uploads one file for a session. The bytes are Base64-encoded and sent with the device id,
 * session id and file name to the RawFileUploader SOAP method. The upload counts as done only when
 * the first reply property is "OK". RawUploadSession calls this once per file.
 */
package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;
import android.util.Base64;

import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class RawFileUploader extends WebServiceBase {

    private String methodName = "RawFileUploader";

    public RawFileUploader(final Context context) {
        super(context);
        this.configuration.setSoapAction("ApplicationService.asmx");
    }

    public boolean rawUpdate(
            String sessionId,                           // -- The current session id
            byte[] buffer,                              // -- File to upload
            String fileName                             // -- Filename
    ) throws Exception {
        ArrayList<WebServiceCallProperty> properties = new ArrayList<WebServiceCallProperty>();

        // Base64.DEFAULT output is about a third larger and wrapped with newlines, so 3000 bytes
        // become 4000 characters plus line breaks. A null buffer throws here, before any network
        // call, and the exception propagates to the caller.
        String base64Buffer = Base64.encodeToString(buffer, Base64.DEFAULT);

        properties.add(new WebServiceCallProperty(
                "deviceId",
                SystemUtilities.getDeviceId(this.context)));

        properties.add(new WebServiceCallProperty(
                "sessionId",
                sessionId));

        properties.add(new WebServiceCallProperty(
                "buffer",
                base64Buffer));

        properties.add(new WebServiceCallProperty(
                "fileName",
                fileName));

        // False covers no network, a failed call and any reply other than "OK".
        SoapObject response = callWebService(methodName, properties);

        if (response == null)
            return false;

        String result = response.getProperty(0).toString();

        return result.equals("OK");
    }
}
