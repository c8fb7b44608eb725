package it.resis.elios4you.framework.webservices.maintenance;

import android.content.Context;

import it.resis.elios4you.framework.webservices.WebServiceBase;
import it.resis.elios4you.framework.webservices.WebServiceCallProperty;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class ExistsBackupFile extends WebServiceBase {
    /**
     * 5 and 6 lie outside the failure codes 1 to 4, so one int can carry either an answer or a
     * failure.
     */
    public static final int RESPONSE_TRUE = 5;
    public static final int RESPONSE_FALSE = 6;

    public static final int FAIL_REASON_WRONG_KEY = 1;
    public static final int FAIL_REASON_BADEMAIL = 2;
    public static final int FAIL_REASON_EXCEPTION = 3;
    public static final int FAIL_REASON_UNKNOW = 4;

    /**
     * This server method name has no "s"; it must match the server, not the class name.
     */
    private static final String methodName = "ExistBackupFile";

    public ExistsBackupFile(Context context) {
        super(context);
        this.configuration.setSoapAction("ApplicationService.asmx");
    }

    /**
     * Verifica esistenza di un file
     * @param fileName Il nome del file è composto come segue utente@email_senza_dominio_xxxx dove:
     *                 - utemail@email_senza_dominio è la parte dell'email precedente la @
     *                 - xxxx è un numero sequenziale (le richieste di backup vengono fatte con numero sequenziale crescente).
     * @return RESPONSE_TRUE se il file esiste, RESPONSE_FALSE altrimenti, oppure un codice FAIL_REASON_*
     */
    public int existsBackupFile(
            String userEmail,
            String password,
            String fileName
    ) throws Exception {
        ArrayList<WebServiceCallProperty> properties = new ArrayList<WebServiceCallProperty>();

        properties.add(new WebServiceCallProperty("userEmail", userEmail));
        properties.add(new WebServiceCallProperty("password", password));
        properties.add(new WebServiceCallProperty("fileName", fileName));

        SoapObject response = callWebService(methodName, properties);

        // A null response means offline, unreachable or an exception inside callWebService.
        if (response == null)
            return FAIL_REASON_UNKNOW;

        // Codes not listed below, including "OK", fall through to FAIL_REASON_UNKNOW.
        String codeResult = response.getProperty(0).toString();

        if (codeResult.equals("TRUE"))
            return RESPONSE_TRUE;

        if (codeResult.equals("FALSE"))
            return RESPONSE_FALSE;

        if (codeResult.equals("WRONG_KEY"))
            return FAIL_REASON_WRONG_KEY;

        if (codeResult.equals("BAD_EMAIL"))
            return FAIL_REASON_BADEMAIL;

        if (codeResult.equals("EXCEPTION"))
            return FAIL_REASON_EXCEPTION;

        return FAIL_REASON_UNKNOW;
    }
}
