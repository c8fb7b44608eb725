/*
 * Sends a userData string and this device's id to the UserRegistration SOAP method. Only a first
 * reply property of "OK" counts as success.
 */
package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;

import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class UserRegistrationService extends WebServiceBase {

    private String methodName = "UserRegistration";

    public UserRegistrationService(final Context context) {
        super(context);
        this.configuration.setSoapAction("ApplicationService.asmx");
    }

    /**
     * userData goes as one string, and a null value is sent as "" because callWebService replaces
     * null values. False covers no network, a failed call and any reply but "OK".
     */
    public boolean send(String userData) throws Exception {
        ArrayList<WebServiceCallProperty> properties = new ArrayList<WebServiceCallProperty>();

        properties.add(new WebServiceCallProperty(
                "deviceId",
                SystemUtilities.getDeviceId(this.context)));

        properties.add(new WebServiceCallProperty(
                "userData",
                userData));

        SoapObject response = callWebService(methodName, properties);

        if (response == null)
            return false;

        String result = response.getProperty(0).toString();

        return result.equals("OK");
    }

}
