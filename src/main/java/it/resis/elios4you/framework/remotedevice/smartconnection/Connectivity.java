/*
 * Static checks on the phone's active network. Each isConnected method fetches the current
 * NetworkInfo through getNetworkInfo and treats null as not connected; the Wi-Fi and mobile
 * variants also compare the network type.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the phone's active network, from the ConnectivityManager.
 */
public class Connectivity {

    /**
     * The active network, null when there is none.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        // Looked up on every call rather than cached, so each answer reflects the network active
        // at that moment.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
