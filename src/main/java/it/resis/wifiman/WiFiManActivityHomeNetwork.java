/*
 * Shows the name of the Wi-Fi network the phone is on, refreshed about once a second while the
 * page is in front. On OK it stores that name as the home network and moves on to
 * WiFiManActivitySelectDeviceWiFi. A one-shot CountDownTimer restarts itself from onFinish to make
 * the repeat. onResume starts it, and onPause clears timerEnabled and cancels it, so no refresh
 * runs in the background.
 */
package it.resis.wifiman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;

public class WiFiManActivityHomeNetwork extends Activity
{
    private TextView currentWiFi;
    /**
     * Checked in onFinish so that a finish already queued after onPause does not start the timer
     * again.
     */
    private boolean timerEnabled = true;
    private CountDownTimer timerCheck;
    private WifiManager wifiManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiman_home_network);

        currentWiFi = (TextView)findViewById(R.id.currentWiFi);

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Single-shot 1 s timer: onTick is unused, and onFinish does the check and starts the
        // timer again.
        timerCheck = new CountDownTimer(1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                if (timerEnabled) {
                    checkForWiFi();
                    timerCheck.start();
                }
            }
        };

    }

    /**
     * The SSID is shown as returned, quotes included; any exception, such as from missing
     * connection info, is only logged, and onFinish still restarts the timer.
     */
    private void checkForWiFi()
    {
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            currentWiFi.setText(wifiInfo.getSSID());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clickOk(View v)
    {
        // The network the phone is on is the home network the meter is to join (sent by
        // WiFiManActivityVerifyDeviceWiFi); only this key is saved.
        ConnectionConfiguration configuration = new ConnectionConfiguration();
        // Android returns a UTF-8 network name in double quotes, so "Home" is stored as Home; the
        // verify page adds the quotes back when sending the name to the meter.
        configuration.setWifiSSID(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
        configuration.saveToSharedPreferences(getApplicationContext());
        startActivity(new Intent(this, WiFiManActivitySelectDeviceWiFi.class));
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        timerEnabled = true;
        timerCheck.start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        timerEnabled = false;
        timerCheck.cancel();

    }
}
