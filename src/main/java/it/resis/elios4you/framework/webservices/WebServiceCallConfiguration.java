package it.resis.elios4you.framework.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Where a web service call goes. The base URL and the namespace are settings in the default shared
 * preferences (also settable through configuration_preset); the SOAP action is the page name set
 * by each service (e.g. "ApplicationService.asmx") and the call goes to base URL + page.
 */
public class WebServiceCallConfiguration {

    public static final String KEY_BASE_URL = "webServicesBaseUrl";
    public static final String KEY_NAMESPACE = "webServicesNamespace";

    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";
    public static final String DEFAULT_NAMESPACE = "http://tempuri.org/";

    private String baseUrl;
    private String namespace;
    private String soapAction;

    public WebServiceCallConfiguration(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.baseUrl = preferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
        this.namespace = preferences.getString(KEY_NAMESPACE, DEFAULT_NAMESPACE);
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getCompleteUrl() {
        return baseUrl + soapAction;
    }
}
