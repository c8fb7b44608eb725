/*
 * With the phone on the meter's network, sends the meter the stored home network name and a
 * security PIN, then checks that the meter can be reached again. onCreate puts a text on the
 * clipboard and opens the system Wi-Fi settings. When the user returns, a 1 s timer polls the
 * current network and, on an "e4u-" name, runs SendWiFiConfigurationAndConnect in the background.
 * The task fills and saves a ConnectionConfiguration from the stored home SSID and preset values,
 * talks to the meter through DeviceManager, and on success opens the startup check's chosen
 * activity. On failure, polling resumes.
 */
package it.resis.wifiman;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardIndirectSendAndVerify;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.connectivity.RemoteWiFiConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.net.ConnectException;

public class WiFiManActivityVerifyDeviceWiFi extends Activity
{
    private TextView currentWiFi;
    /**
     * Cleared in onPause; onFinish and onPostExecute check it, so polling does not restart while
     * the page is hidden.
     */
    private boolean timerEnabled = true;
    private CountDownTimer timerCheck;
    private WifiManager wifiManager;
    /**
     * Created empty in onCreate; the task loads the saved values into it, adds the device fields
     * and saves it back.
     */
    private ConnectionConfiguration configuration;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiman_verify_device_wifi);
        configuration = new ConnectionConfiguration();

        currentWiFi = (TextView)findViewById(R.id.currentWiFi);

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // onFinish does not restart the timer here; checkForWiFi does, and only when the phone is
        // not on the meter's network, so a running task is not launched twice.
        timerCheck = new CountDownTimer(1000, 1000)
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

        setClipboard("<DEVICE_WIFI_PASSWORD>");
        // Opening settings pauses this page, so polling begins when onResume runs on the user's
        // return.
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Shows the raw SSID, then either launches the task or keeps polling; once the task starts,
     * its result decides whether polling resumes.
     */
    private void checkForWiFi()
    {
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            currentWiFi.setText(wifiInfo.getSSID());

            // Same test as WiFiManActivitySelectDeviceWiFi: lowercase, strip the quotes, check the
            // "e4u-" prefix.
            if (wifiInfo.getSSID().toLowerCase().replace("\"", "").startsWith("e4u-")) {
                new SendWiFiConfigurationAndConnect().execute();
            } else {
                timerCheck.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to the page that waits for the meter's network and closes this one.
     */
    public void clickOk(View v)
    {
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

    /**
     * Runs the configuration off the UI thread because it sleeps and waits on the device for well
     * over a minute in the worst case. It returns true only if the meter answers again after being
     * sent the new settings.
     */
    private class SendWiFiConfigurationAndConnect extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute()
        {
            // Indeterminate dialog, shown until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(WiFiManActivityVerifyDeviceWiFi.this,
                    WiFiManActivityVerifyDeviceWiFi.this.getText(R.string.activity_dialog_generic_title),
                    WiFiManActivityVerifyDeviceWiFi.this.getText(R.string.activity_dialog_message_wait),
                    true);
        }
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try {

                // Brings in the home SSID saved by WiFiManActivityHomeNetwork along with any other
                // stored values.
                configuration.loadFromSharedPreferences(getApplicationContext());

                // Setup configuration
                configuration.setUseStaticIp(false);
                // The meter's network name, with quotes removed, becomes the device identity.
                configuration.setDeviceIdentity(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
                // The fixed addresses and ports are settings (ConnectionConfiguration.getPreset).
                configuration.setConnServiceAddress(ConnectionConfiguration.getPreset(getApplicationContext(), "connServiceAddress", "conn-srv.example"));
                // A non-numeric preset makes parseInt throw, and the outer catch turns that into a
                // false result.
                configuration.setConnServicePort(Integer.parseInt(ConnectionConfiguration.getPreset(getApplicationContext(), "connServicePort", "1433")));
                configuration.setDirectModeAddress(ConnectionConfiguration.getPreset(getApplicationContext(), "directModeAddress", "192.168.1.1"));
                configuration.setDirectMode(true);
                configuration.setDevicePort(Integer.parseInt(ConnectionConfiguration.getPreset(getApplicationContext(), "devicePort", "5001")));

                // Saved before findDevice restarts the remote device connection.
                configuration.saveToSharedPreferences(getApplicationContext());

                // Communicate with the device
                boolean ok = findDevice(30000);
                // findDevice(30000) can wait about 60 s: up to 30 s to connect, then up to 30 s
                // for canTalk.
                if (!ok) return false;

                // Assign and retrieve security PIN: the device's own, or a new five-digit one
                String securityPin = ActivityWiFiWizardIndirectSendAndVerify.getDeviceSecurityPin();

                boolean configurationSent = false;
                // With i = 1 and 2 there are two attempts. A ConnectException waits 5 s and
                // retries, and it also waits after the last attempt. Any other exception goes to
                // the outer catch and ends the task with false.
                for (int i = 1; i < 3; i++) {
                    try {
                        DeviceManager.getRemoteDevice().getCommandHelper().setParameter("PIN",
                                securityPin);
                        LogBridge.d(this, "Sent security PIN to device.");

                        RemoteWiFiConfiguration remoteWiFiConfiguration = new RemoteWiFiConfiguration();
                        // Quotes are put back around the SSID, which was stored without them.
                        remoteWiFiConfiguration.SSID = "\""+configuration.getWifiSSID()+"\"";
                        remoteWiFiConfiguration.password = "<HOME_WIFI_PASSWORD>";
                        remoteWiFiConfiguration.securityType = 2;
                        remoteWiFiConfiguration.useDHCP = true;

                        DeviceManager.getRemoteDevice().getCommandHelper().setWiFiSettings(remoteWiFiConfiguration);
                        LogBridge.d(this, "Sent WiFi configuration to device.");

                        configurationSent = true;
                        break;
                    } catch (ConnectException e) {
                        // If is a recoverable exception, we try again to communicate with the device
                        e.printStackTrace();
                        Thread.sleep(5000);
                    }
                }

                if (!configurationSent) return false;

                // The PIN is stored only after both sends completed without an exception, so the
                // saved value is the one sent to the meter.
                configuration.setSecurityPin(securityPin);


                // An existing relay mode is kept; only a missing one gets "auto".
                if (configuration.getRelayMode() == null) {
                    configuration.setRelayMode("auto");
                }

                configuration.saveToSharedPreferences(getApplicationContext());

                // Marks setup as complete and clears the flag for importing connection settings.
                Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(true);
                Elios4youApplication.getInstance().getLocalSettings().setConnectionConfigurationNeedImport(false);

                LogBridge.d(this, "WiFi edit configuration (saved):");
                LogBridge.d(this, configuration.listAllParameters());

                // Disconnect from the device
                DeviceManager.stopRemoteDevice();

                // Wait a while to be sure the WiFi configuration is done properly
                Thread.sleep(10000);

                // Final check with 20 s per phase, so up to about 40 s; its result becomes the
                // task's result.
                return findDevice(20000);

            } catch (Exception e) {
                // Any failure, including an InterruptedException from the sleeps, is logged by its
                // message and reported as false.
                LogBridge.d(this, e.getMessage());
                return false;
            }

        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            progressDialog.dismiss();
            // Boolean.TRUE.equals also treats a null result as a failure.
            if (Boolean.TRUE.equals(result)) {
                Toast.makeText(WiFiManActivityVerifyDeviceWiFi.this, R.string.wifi_wizard_indirect_verify_success, Toast.LENGTH_LONG).show();
                // Opens whichever activity the startup check picks for the setup just saved, and
                // leaves this page.
                startActivity(new Intent(WiFiManActivityVerifyDeviceWiFi.this, ActivityStartupCheck.getCorrectActivityClass(getBaseContext())));
                finish();
            } else {
                Toast.makeText(WiFiManActivityVerifyDeviceWiFi.this, R.string.wifi_wizard_indirect_verify_failed, Toast.LENGTH_LONG).show();
                // Polling resumes only if the page is still in front; if the phone is still on the
                // meter's network, the next check runs the whole task again.
                if (timerEnabled)
                    timerCheck.start();
            }
        }
    }

    /**
     * Each of the two phases has its own timeout in ms, so the worst case is about twice the
     * timeout. Example: 30000 allows about 31 s of 1 s polls for CONNECTED, because the time check
     * follows each sleep, then 30 s of 500 ms polls of canTalk.
     */
    private boolean findDevice(int timeout) throws InterruptedException
    {
        // Restart the remote device, then wait until it is connected and able to talk
        DeviceManager.stopRemoteDevice();
        DeviceManager.startRemoteDevice();

        long timeStart = System.currentTimeMillis();
        while (DeviceManager.getRemoteDevice().getConnection().getState() != ConnectionState.CONNECTED) {
            Thread.sleep(1000);

            if (System.currentTimeMillis() - timeStart >  timeout) {
                // Unable to connect
                return false;
            }
        }

        // Give the opportunity to talk to the device
        timeStart = System.currentTimeMillis();
        // The clock is reset, so the connect time does not count against this phase.
        while (System.currentTimeMillis() - timeStart < timeout) {
            if (DeviceManager.getRemoteDevice().canTalk()) return true;
            Thread.sleep(500);
        }

        return false;
    }

    /**
     * Before Honeycomb only the older text clipboard API exists; newer devices take a ClipData
     * labelled "Copied Text".
     */
    private void setClipboard(String text) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }
}
