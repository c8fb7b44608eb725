/*
 * Base for SOAP clients. A subclass sets the SOAP action on the shared configuration, then calls
 * callWebService with a method name and name/value properties. The call first checks that an
 * active network exists and that the configured URL answers. Only then does it build a SOAP 1.2
 * request carrying the security key plus the properties, and return the response body. Every
 * failure, including no connectivity, yields null instead of an exception, so callers must test
 * for null.
 */
package it.resis.elios4you.framework.webservices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import it.resis.elios4you.framework.utilities.LogBridge;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public abstract class WebServiceBase {

    /**
     * Sent as the securityKey property of every request.
     */
    protected static final String SECURITY_KEY = "YOUR_SECURITY_KEY";

    /**
     * Transport timeout. Zero keeps the HttpTransportSE default; any other value is passed to its
     * constructor.
     */
    protected int defaultTimeout = 0;
    protected WebServiceCallConfiguration configuration;
    protected Context context;

    public WebServiceBase(Context context) {
        super();

        this.context = context;
        this.configuration = new WebServiceCallConfiguration(context);
    }

    /**
     * getClass is resolved at runtime, so the tag is the subclass's simple name, such as
     * "GetBackupFile".
     */
    protected String getTag() {
        return super.getClass().getSimpleName();
    }

    /**
     * Returns null when the reachability check fails or when any step throws. The exception
     * message is only logged.
     */
    protected SoapObject callWebService(String methodName, ArrayList<WebServiceCallProperty> properties) {
        try {
            if (!checkInternetConnection(this.context))
                return null;

            int i = 0;

            // A null value becomes "" in place, changing the caller's list; the envelope escapes
            // the values itself.
            if (properties != null) {
                for (i = 0; i < properties.size(); i++) {
                    try {
                        properties.get(i).value = properties.get(i).value != null ? properties.get(i).value : "";
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            SoapObject request = new SoapObject(
                    this.configuration.getNamespace(),
                    methodName);

            // Added before the caller's properties, so the request carries securityKey first and
            // then each property in list order.
            request.addProperty("securityKey", SECURITY_KEY);

            if (properties != null) {
                for (i = 0; i < properties.size(); i++)
                    request.addProperty(properties.get(i).name, properties.get(i).value);
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = defaultTimeout == 0 ? new HttpTransportSE(this.configuration.getCompleteUrl()) : new HttpTransportSE(this.configuration.getCompleteUrl(), defaultTimeout);

            androidHttpTransport.call(this.configuration.getSoapAction(), envelope);

            // A body that is not a SoapObject makes this cast throw, and the catch turns that into
            // null.
            SoapObject response = (SoapObject) envelope.bodyIn;

            return response;
        } catch (Exception ex) {
            LogBridge.d(getTag(), "Exception calling web service: " + ex.getMessage());
            return null;
        }
    }

    public int getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * True only when an active network is both available and connected and the configured service
     * URL can be opened and read. Any exception gives false.
     */
    public boolean checkInternetConnection(Context context) {
        boolean ret = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((cm.getActiveNetworkInfo() == null) ||
                    (!cm.getActiveNetworkInfo().isAvailable())
                    || (!cm.getActiveNetworkInfo().isConnected())) {
                ret = false;
            } else {
                ret = isUrlReachable(this.configuration.getCompleteUrl());
            }
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Counts the URL as reachable when it opens and its content is fetched without an exception.
     * Closeable content is closed, and an HTTP connection is disconnected in finally on either
     * outcome.
     */
    public static boolean isUrlReachable(String urlString) {
        URLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = url.openConnection();
            Object content = conn.getContent();
            if (content instanceof Closeable) {
                try {
                    ((Closeable) content).close();
                } catch (IOException ignored) {
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
    }
}
