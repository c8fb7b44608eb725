/*
 * Shows how strong the Wi-Fi signal is on both sides of the link: at the phone, from the phone's
 * own scan result, and at the device, from the RSSI the device reported. Each value is bucketed by
 * WifiManager.calculateSignalLevel into five levels, 0 to 4. Each level gets its own picture and a
 * pair of strings, so the two indicators can be compared on one scale.
 * ConnectionConfiguration.scanResult and remoteScanResult are static and must be set by earlier
 * wizard steps before this page is created. Confirming leads to the settings-editing step.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.graphics.drawable.PictureDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWiFiWizardLevels extends WizardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_wifi_levels);

        // The next page is fixed; nothing on this page changes it.
        this.wizardConfiguration.setNextActivityClass(ActivityWiFiWizardEditSettings.class);

        //
        // Trova tutte le "View" necessarie per visualizzare la schermata
        //
        ImageView imageViewApAndroid = (ImageView)this.findViewById(R.id.imageViewAPAndroid);
        // The layer type is set on each image view before an SVG picture drawable is assigned to
        // it below.
        SystemUtilities.setImageViewLayerType(imageViewApAndroid);
        ImageView imageViewAPE4U = (ImageView)this.findViewById(R.id.imageViewAPE4U);
        SystemUtilities.setImageViewLayerType(imageViewAPE4U);
        ImageView imageViewRemoteConnectivityQuality = (ImageView)this.findViewById(R.id.imageViewRemoteConnectivityQuality);
        SystemUtilities.setImageViewLayerType(imageViewRemoteConnectivityQuality);
        ImageView imageViewLocalConnectivityQuality = (ImageView)this.findViewById(R.id.imageViewLocalConnectivityQuality);
        SystemUtilities.setImageViewLayerType(imageViewLocalConnectivityQuality);

        TextView textViewRemoteConnectivityQuality = (TextView)this.findViewById(R.id.textViewRemoteConnectivityQuality);
        TextView textViewLocalConnectivityQuality = (TextView)this.findViewById(R.id.textViewLocalConnectivityQuality);
        TextView textViewRemoteConnectivityQualityInfo = (TextView)this.findViewById(R.id.textViewRemoteConnectivityQualityInfo);
        TextView textViewLocalConnectivityQualityInfo = (TextView)this.findViewById(R.id.textViewLocalConnectivityQualityInfo);

        imageViewApAndroid.setImageDrawable(
                SvgCache.getSvgPictureDrawable(
                        this.getResources(),
                        R.raw.wifi_wizard_ap_android,
                        -16777216,
                        -1118482));

        imageViewAPE4U.setImageDrawable(
                SvgCache.getSvgPictureDrawable(
                        this.getResources(),
                        R.raw.wifi_wizard_ap_e4u,
                        -16777216,
                        -1118482));

        // The five level pictures are loaded once and shared by the local and remote indicators.
        // Their suffix matches the level number from calculateSignalLevel, so case n always uses
        // psLevel n.
        PictureDrawable psLevel0 = SvgCache.getSvgPictureDrawable(
                this.getResources(),
                R.raw.wifi_level_0,
                -16777216,
                -1118482);
        PictureDrawable psLevel1 = SvgCache.getSvgPictureDrawable(
                this.getResources(),
                R.raw.wifi_level_1,
                -16777216,
                -1118482);
        PictureDrawable psLevel2 = SvgCache.getSvgPictureDrawable(
                this.getResources(),
                R.raw.wifi_level_2,
                -16777216,
                -1118482);
        PictureDrawable psLevel3 = SvgCache.getSvgPictureDrawable(
                this.getResources(),
                R.raw.wifi_level_3,
                -16777216,
                -1118482);
        PictureDrawable psLevel4 = SvgCache.getSvgPictureDrawable(
                this.getResources(),
                R.raw.wifi_level_4,
                -16777216,
                -1118482);

        //
        // Calcola il livello del segnale WiFi locale e remoto
        //

        // RSSI WiFi local
        int signalStrength = WifiManager.calculateSignalLevel(ConnectionConfiguration.scanResult.level, 5);
        // calculateSignalLevel with 5 levels treats -100 dBm or less as 0 and -55 dBm or more as
        // 4, and scales values in between with integer math. For example, -60 dBm gives (40 * 4) /
        // 45 = 3.
        LogBridge.d(this, "Local WiFi signal level: " + String.valueOf(signalStrength));
        // The bucketed value can only be 0 to 4, so these five cases cover every outcome and no
        // default branch is needed.
        switch (signalStrength)
        {
            case 0:
                imageViewLocalConnectivityQuality.setImageDrawable(psLevel0);
                textViewLocalConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_0));
                textViewLocalConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_0_info));
                break;

            case 1:
                imageViewLocalConnectivityQuality.setImageDrawable(psLevel1);
                textViewLocalConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_1));
                textViewLocalConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_1_info));
                break;

            case 2:
                imageViewLocalConnectivityQuality.setImageDrawable(psLevel2);
                textViewLocalConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_2));
                textViewLocalConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_2_info));
                break;

            case 3:
                imageViewLocalConnectivityQuality.setImageDrawable(psLevel3);
                textViewLocalConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_3));
                textViewLocalConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_3_info));
                break;

            case 4:
                imageViewLocalConnectivityQuality.setImageDrawable(psLevel4);
                textViewLocalConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_4));
                textViewLocalConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_4_info));
                break;
        }

        // RSSI WiFi remoto (dispositivo)
        signalStrength = WifiManager.calculateSignalLevel(ConnectionConfiguration.remoteScanResult.getRSSI(), 5);
        // Uses the same five buckets as the local signal, this time applied to the RSSI from the
        // device's own scan of the network.
        LogBridge.d(this, "Remote WiFi signal level: " + String.valueOf(signalStrength));
        // Same mapping as the local switch; the remote pictures and texts go to the remote views
        // only.
        switch (signalStrength)
        {
            case 0:
                imageViewRemoteConnectivityQuality.setImageDrawable(psLevel0);
                textViewRemoteConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_0));
                textViewRemoteConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_0_info));
                break;

            case 1:
                imageViewRemoteConnectivityQuality.setImageDrawable(psLevel1);
                textViewRemoteConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_1));
                textViewRemoteConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_1_info));
                break;

            case 2:
                imageViewRemoteConnectivityQuality.setImageDrawable(psLevel2);
                textViewRemoteConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_2));
                textViewRemoteConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_2_info));
                break;

            case 3:
                imageViewRemoteConnectivityQuality.setImageDrawable(psLevel3);
                textViewRemoteConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_3));
                textViewRemoteConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_3_info));
                break;

            case 4:
                imageViewRemoteConnectivityQuality.setImageDrawable(psLevel4);
                textViewRemoteConnectivityQuality.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_4));
                textViewRemoteConnectivityQualityInfo.setText(this.getBaseContext().getText(R.string.wifi_wizard_levels_4_info));
                break;
        }
    }

}
