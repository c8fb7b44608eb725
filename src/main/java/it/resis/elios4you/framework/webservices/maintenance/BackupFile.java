package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;
import android.util.Base64;

import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * Uploads a file to the server as Base64 under the given name.
 */
public class BackupFile extends WebServiceBase {

    public static final int OK = 0;
    public static final int FAIL_REASON_WRONG_KEY = 1;
    public static final int FAIL_REASON_BADEMAIL = 2;
    public static final int FAIL_REASON_EXCEPTION = 3;
    public static final int FAIL_REASON_UNKNOW = 4;

    private static final String methodName = "BackupFile";

    public BackupFile(Context context) {
        super(context);
        // All maintenance services post to the same SOAP action.
        this.configuration.setSoapAction("ApplicationService.asmx");
    }

    /**
     * Back up a file
     * @param fileName Il nome del file è composto come segue utente@email_senza_dominio_xxxx dove:
     *                 - utemail@email_senza_dominio è la parte dell'email precedente la @ compresa di punto
     *                 - xxxx è un numero sequenziale (le richieste di backup vengono fatte con numero sequenziale crescente).
     * @param buffer Buffer dati del file
     * @param fileName nome del file (compreso di estensione)
     */
    public int backupFile(
            String userEmail,
            String password,
            byte[] buffer,
            String fileName
    ) throws Exception {

        ArrayList<WebServiceCallProperty> properties = new ArrayList<WebServiceCallProperty>();

        // Base64.DEFAULT inserts line breaks into the encoded text.
        String base64Buffer = Base64.encodeToString(buffer, Base64.DEFAULT);

        properties.add(new WebServiceCallProperty("userEmail", userEmail));
        properties.add(new WebServiceCallProperty("password", password));
        properties.add(new WebServiceCallProperty("buffer", base64Buffer));
        properties.add(new WebServiceCallProperty("fileName", fileName));

        SoapObject response = callWebService(methodName, properties);

        // A failed or unreachable call reports FAIL_REASON_UNKNOW, not FAIL_REASON_EXCEPTION.
        if (response == null)
            return FAIL_REASON_UNKNOW;

        // The server's result code is read from the first property of the response.
        String codeResult = response.getProperty(0).toString();

        if (codeResult.equals("OK"))
            return OK;

        if (codeResult.equals("WRONG_KEY"))
            return FAIL_REASON_WRONG_KEY;

        if (codeResult.equals("BAD_EMAIL"))
            return FAIL_REASON_BADEMAIL;

        if (codeResult.equals("EXCEPTION"))
            return FAIL_REASON_EXCEPTION;

        return FAIL_REASON_UNKNOW;
    }
}
