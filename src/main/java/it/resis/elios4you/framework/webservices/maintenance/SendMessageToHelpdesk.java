package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;

import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class SendMessageToHelpdesk extends WebServiceBase {

    /**
     * The server method name differs from the class name and must match the server.
     */
    private String methodName = "SendMessageToHelpdeskWithSession";

    public SendMessageToHelpdesk(final Context context) {
        super(context);
        this.configuration.setSoapAction("ApplicationService.asmx");
    }

    /**
     * Sends a helpdesk message and returns true only when the server answers "OK".
     */
    public boolean send(
            String userName,                    // -- obbligatorio
            String userEmail,                   // -- opzionale
            String userPhone,                   // -- opzionale
            String locale,                      // -- in realtà sarebbe l'SPID message da inviare
            String userDeviceInfo,              // -- dispositivo con cui utente scrive il messaggio (il PC ad esempio)
            String userDeviceId,                // -- id univoco del dispositivo con cui utente scrive il messaggio (IMEI ad esempio)
            String appName,                     // -- Nome app
            String appVersion,                  // -- Versione app
            String productDeviceInfo,           // -- Descrizione del device oggetto della richiesta (il datalogger) o null se non applicabile
            String productDeviceId,             // -- SN del device oggetto della richiesta (SN del datalogger) o null se non applicabile
            String message,                     // -- Messaggio da inviare
            String debugSessionId               // -- LA session id se esiste un debug da recuperare o null se non disponibile (o inesistente)
    ) throws Exception {

        // Each parameter is added in signature order; null optional values are sent as "".
        ArrayList<WebServiceCallProperty> properties = new ArrayList<WebServiceCallProperty>();

        properties.add(new WebServiceCallProperty(
                "userName",
                userName));

        properties.add(new WebServiceCallProperty(
                "userEmail",
                userEmail));

        properties.add(new WebServiceCallProperty(
                "userPhone",
                userPhone));

        // The value passed here is sent under the name "locale" whatever it holds.
        properties.add(new WebServiceCallProperty(
                "locale",
                locale));

        properties.add(new WebServiceCallProperty(
                "userDeviceInfo",
                userDeviceInfo));

        properties.add(new WebServiceCallProperty(
                "userDeviceId",
                userDeviceId));

        properties.add(new WebServiceCallProperty(
                "appName",
                appName));

        properties.add(new WebServiceCallProperty(
                "appVersion",
                appVersion));

        properties.add(new WebServiceCallProperty(
                "productDeviceInfo",
                productDeviceInfo));

        properties.add(new WebServiceCallProperty(
                "productDeviceId",
                productDeviceId));

        properties.add(new WebServiceCallProperty(
                "message",
                message));

        // Pass null when there is no debug session; it is sent as "".
        properties.add(new WebServiceCallProperty(
                "debugSessionId",
                debugSessionId));

        SoapObject response = callWebService(methodName, properties);

        // A null response covers no network, an unreachable URL and any exception during the call.
        if (response == null)
            return false;

        String result = response.getProperty(0).toString();

        return result.equals("OK");
    }

}
