/*
 * Reports a session id, together with this device's id, to the NotifySessionUpload SOAP method.
 * Success means the first reply property reads "OK".
 */
package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;

import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class NotifySessionUpload extends WebServiceBase {

    private String methodName = "NotifySessionUpload";

    public NotifySessionUpload(final Context context) {
        super(context);
        this.configuration.setSoapAction("ApplicationService.asmx");
    }

    /**
     * Returns false both when callWebService gives null, which means no network or a failed call,
     * and when the reply is anything other than "OK".
     */
    public boolean notifySession(String sessionId) throws Exception {
        ArrayList<WebServiceCallProperty> properties = new ArrayList<WebServiceCallProperty>();

        // Uses the same property name and SystemUtilities source for the device id as
        // RawFileUploader.
        properties.add(new WebServiceCallProperty(
                "deviceId",
                SystemUtilities.getDeviceId(this.context)));

        properties.add(new WebServiceCallProperty(
                "sessionId",
                sessionId));

        SoapObject response = callWebService(methodName, properties);

        if (response == null)
            return false;

        String result = response.getProperty(0).toString();

        return result.equals("OK");
    }

}
