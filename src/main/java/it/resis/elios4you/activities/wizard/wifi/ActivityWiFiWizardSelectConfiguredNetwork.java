/*
 * Lets the user pick, from a Wi-Fi scan, the home network the meter should join, and records that
 * choice for the next wizard step. onCreate prepares the views, loads the saved
 * ConnectionConfiguration, asks for location permission and builds a one-shot broadcast receiver.
 * onStart registers the receiver and starts a scan, and the receiver hands the results to
 * fillListView. fillListView deduplicates by SSID, captures the discovery code from an E4U- access
 * point into static ConnectionConfiguration state, builds itemList and calls initListView. A row
 * click saves the SSID and the ScanResult and enables the confirm button.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.WizardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityWiFiWizardSelectConfiguredNetwork extends WizardActivity {

    /**
     * Request code passed to requestPermissions; it only identifies this request in the permission
     * callback.
     */
    private static final int LOCATION_PERMISSION = 1;

    private WifiManager wifiManager;
    /**
     * Latest scan results, set only when a broadcast reports updated results.
     */
    private List<ScanResult> results;
    /**
     * Rows shown in the list, rebuilt by each fillListView call; the click listener indexes it by
     * row position, so its order must match the adapter's.
     */
    private List<HashMap<String,Object>> itemList;
    private BroadcastReceiver wifiScanReceiver;
    private ProgressBar progressBar;
    private ListView listView;
    private SimpleAdapter adapter;
    private ConnectionConfiguration configuration;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_wifi_select_wifi_network);

        wizardConfiguration.setNextActivityClass(ActivityWiFiWizardE4UWiFiId.class);
        // Confirm stays disabled until a row is clicked, so the wizard cannot advance without a
        // chosen network.
        this.setConfirmButtonEnabled(false);
        this.setCancelButtonEnabled(true);

        configuration = new ConnectionConfiguration();
        configuration.loadFromSharedPreferences(this.getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.listViewWifiList);

        // The permission request is asynchronous; onStart still registers the receiver and starts
        // a scan without waiting for the answer.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);

        }

        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(this.WIFI_SERVICE);
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {

                progressBar.setVisibility(View.INVISIBLE);

                boolean success = false;

                // From Android M the broadcast says whether the results are fresh; when they are
                // not, the list is left unfilled and only the progress bar is hidden. Earlier
                // versions have no such extra, so any broadcast counts as success.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                else
                    success = true;

                if (success)
                {
                    results = wifiManager.getScanResults();
                    fillListView(results);
                }

                // Unregistering here makes the receiver one-shot: later scan broadcasts do not
                // rebuild the list until onStart registers it again.
                unregisterReceiver(wifiScanReceiver);

            }
        };

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver may already have unregistered itself after its first broadcast, in which
        // case unregisterReceiver throws IllegalArgumentException; the catch absorbs that.
        try
        {
            unregisterReceiver(wifiScanReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onStart(){
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registration comes before startScan so the completion broadcast of this scan cannot be
        // missed.
        this.registerReceiver(wifiScanReceiver, intentFilter);
        wifiManager.startScan();
    }

    /**
     * Binds itemList to the list and installs the click handler; fillListView calls it after
     * rebuilding itemList.
     */
    public void initListView(){

        ListView listView = (ListView)this.findViewById(R.id.listViewWifiList);
        adapter = new WifiNetworkListAdapter(listView.getContext(), itemList, R.layout.wifi_entry_item, new String[]{"name"}, new int[]{R.id.wifiEntryName});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                try{
                    // Position i indexes itemList directly, which holds because the adapter is
                    // built on that same list.
                    ScanResult currentScanResult = (ScanResult)itemList.get(i).get("scanResult");
                    configuration.setWifiSSID(currentScanResult.SSID);
                    configuration.saveToSharedPreferences(getApplicationContext());
                    // Also kept in static ConnectionConfiguration state so later wizard pages can
                    // read the chosen ScanResult.
                    ConnectionConfiguration.scanResult = currentScanResult;

                    // Clears the compatibility icon on every row currently laid out, so only the
                    // clicked row shows it.
                    for(int child = 0; child < a.getChildCount(); child++){
                        ((ImageView)a.getChildAt(child).findViewById(R.id.wifiEntryCompatibility)).setImageDrawable(null);
                    }

                    ImageView iconCompatibility = ((ImageView)v.findViewById(R.id.wifiEntryCompatibility));
                    SystemUtilities.setImageViewLayerType(iconCompatibility);
                    iconCompatibility.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.wifi_compatible, Color.BLACK, 0xff00BB33));

                    setConfirmButtonEnabled(true);
                    setCancelButtonEnabled(true);
                }
                catch (Exception ex) {
                    LogBridge.d(this, ex.getMessage());
                }
            }
        });
    }

    protected void fillListView(List<ScanResult> scanResultList) {

        int securityIconColor = Color.BLACK;
        int securityIconSecondaryColor = 0xffeeeeee;

        this.progressBar.setVisibility(View.INVISIBLE);
        this.listView.setVisibility(View.VISIBLE);

        // Deduplicates by exact SSID and keeps the first result seen: two access points both named
        // Home yield one row, carrying the BSSID of the first.
        List<ScanResult> filteredWifiNetwork = new ArrayList<>();
        ArrayList<String> SSIDs = new ArrayList<String>();
        for(ScanResult wifiNetwork : scanResultList){

            if (wifiNetwork == null)
                continue;

            if (!(SSIDs.contains(wifiNetwork.SSID))){
                filteredWifiNetwork.add(wifiNetwork);
                SSIDs.add(wifiNetwork.SSID);
            }
        }

        SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.wifi_security_lock, securityIconColor, securityIconSecondaryColor);

        // list the networks, leaving out the device's own E4U- access points
        itemList = new ArrayList<>();
        for (ScanResult network : filteredWifiNetwork) {

            // Per-network failures are printed and skipped so one bad entry does not stop the
            // rest. Example: SSID "E4U-7F" has its quotes stripped and sets discoveryCode to 7F;
            // if several E4U- networks appear, the last one processed wins.
            try{

                // The meter's own access point gives the code offered on the next page.
                if ((network.SSID != null) && network.SSID.replace("\"", "").startsWith("E4U-"))
                    ConnectionConfiguration.discoveryCode = network.SSID.replace("\"", "").substring(4);

                // Empty SSIDs, and any SSID containing E4U- anywhere, get no row.
                if ((network.SSID != null) &&
                    (network.SSID.length() != 0) &&
                    (!network.SSID.contains("E4U-"))){

                    HashMap<String,Object> item = new HashMap<>();

                    // The row keeps the SSID without quotes for display, the BSSID as the
                    // secondary line, and the ScanResult itself for the click handler.
                    item.put("SSID", network.SSID.replace("\"", ""));
                    item.put("BSSID", network.BSSID);
                    item.put("scanResult", network);
                    itemList.add(item);

                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        this.initListView();

        // With no usable network the user must choose: Yes opens the system Wi-Fi settings and No
        // leaves, and both finish this page; setCancelable(false) keeps the dialog from being
        // dismissed any other way.
        if (itemList.size() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.wifi_wizard_select_configured_network_no_network_message));
            builder.setCancelable(false);
            builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    finish();
                }
            });
            builder.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            builder.show();

        }
    }

}
