/*
 * Sends a free-text message with this device's id to the SendRequest SOAP method. It reports
 * success only when the first reply property is "OK".
 */
package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;

import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class SendRequestToHelpdesk extends WebServiceBase {

    private String methodName = "SendRequest";

    public SendRequestToHelpdesk(final Context context) {
        super(context);
        this.configuration.setSoapAction("ApplicationService.asmx");
    }

    /**
     * False means either no reply, from missing connectivity or a failed call, or a reply other
     * than "OK". getDeviceId runs outside callWebService's catch, so anything it throws reaches
     * the caller.
     */
    public boolean send(String message) throws Exception {
        ArrayList<WebServiceCallProperty> properties = new ArrayList<WebServiceCallProperty>();

        properties.add(new WebServiceCallProperty(
                "deviceId",
                SystemUtilities.getDeviceId(this.context)));

        properties.add(new WebServiceCallProperty(
                "message",
                message));

        SoapObject response = callWebService(methodName, properties);

        if (response == null)
            return false;

        String result = response.getProperty(0).toString();

        return result.equals("OK");
    }

}
