/*
 * Waits for the user to move the phone onto the meter's own network, then goes on to
 * WiFiManActivityVerifyDeviceWiFi. A 2 s one-shot timer calls checkForWiFi, which either advances
 * or starts the timer again. Polling therefore runs until a match or onPause. OK advances the same
 * way without waiting.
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

import it.resis.elios4you.R;

public class WiFiManActivitySelectDeviceWiFi extends Activity
{
    private boolean timerEnabled = true;
    private CountDownTimer timerCheck;
    private WifiManager wifiManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiman_activate_device_network);

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Fires once after 2 s; checkForWiFi restarts it until the meter's network is joined.
        timerCheck = new CountDownTimer(2000, 2000)
        {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                if (timerEnabled) {
                    checkForWiFi();
                }
            }
        };

    }

    private void checkForWiFi()
    {
        // The phone on the meter's own network (named "E4U-...") goes on as OK does.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Example: "E4U-Abc" lowercases to "e4u-abc", loses its quotes and matches; the null
        // checks cover a phone with no connection info.
        if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().toLowerCase().replace("\"", "").startsWith("e4u-")) {
            // clickOk does not use its view, so null is passed.
            clickOk(null);
        } else {
            timerCheck.start();
        }
    }

    /**
     * Finishing keeps this waiting page off the back stack.
     */
    public void clickOk(View v)
    {
        startActivity(new Intent(this, WiFiManActivityVerifyDeviceWiFi.class));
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
