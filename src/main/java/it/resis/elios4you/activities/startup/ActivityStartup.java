/*
 * Splash screen that, on API level 22 and up, first requests a fixed set of runtime permissions if
 * any is missing, then in every case applies vendor-specific branding and starts a background
 * task. The task compares the demo data version kept in local settings with the "demoDataVersion"
 * manifest metadata. It imports demo data from assets when the stored version is lower, and
 * otherwise pauses briefly. When it finishes, ActivityStartupCheck.activateCorrectActivity chooses
 * the next screen and this activity closes.
 */
package it.resis.elios4you.activities.startup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.ImageView;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;

public class ActivityStartup extends Activity {

    // Permissions requested at startup
    private final int PERMISSION_ALL = 1;
    /**
     * The same array is checked by hasPermissions and passed to requestPermissions, so its order
     * fixes the order of grantResults in the callback, where only index 0 (write external storage)
     * is looked at.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    };

    // functions *****************************************************************************************
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // perform launch of activities *********************
        if(Build.VERSION.SDK_INT >= 22) {
            // When a permission is missing, branding and startup are deferred to
            // onRequestPermissionsResult, so the task is started exactly once on each path.
            if(!hasPermissions(this, PERMISSIONS)){
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            } else {
                applyCustomization();
                new StartUpAsyncTask().execute();
            }
        } else {
            // Below API 22 permissions are granted at install time, so no check is made.
            applyCustomization();
            new StartUpAsyncTask().execute();
        }
    }

    // request permission call back
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        if(requestCode == PERMISSION_ALL){
            // Both branches do the same work, so startup goes on whether or not the permissions
            // were granted; an empty grantResults from an interrupted request also ends in the
            // else branch.
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                applyCustomization();
                new StartUpAsyncTask().execute();
            } else {
                applyCustomization();
                new StartUpAsyncTask().execute();
            }
        } else {
            // Only PERMISSION_ALL is handled here; any other request code goes to the base
            // implementation.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // check permissions
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or array counts as all granted; otherwise the loop returns false at the
        // first permission not granted, e.g. with only READ_PHONE_STATE denied it stops at the
        // fourth element.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // group methods *****************************************************************************************
    // apply specific customization to activity
    private void applyCustomization() {
        String vendorId = Elios4youApplication.getInstance().getLocalSettings().getHardwareVendorId();
        // get UI resource references
        ImageView imageViewBackground = (ImageView) findViewById(R.id.imageViewBackground);
        ImageView imageViewTop = (ImageView) findViewById(R.id.imageViewTop);
        ImageView imageViewBottom = (ImageView) findViewById(R.id.imageViewBottom);
        TextView textViewCopyright = (TextView) findViewById(R.id.textViewCopyright);
        TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        // apply specific customization
        // version *********************************
        textViewVersion.setText("Version " + getApplicationVersion(getApplicationContext()));
        // The version text is already set, so a failure in here (for example a resource id of 0
        // from getIdentifier, or an SVG load error) only prints the stack trace and leaves the
        // remaining views as the layout defined them.
        try {
            // set the layer type of the image views
            SystemUtilities.setImageViewLayerType(imageViewBackground);
            SystemUtilities.setImageViewLayerType(imageViewTop);
            SystemUtilities.setImageViewLayerType(imageViewBottom);
            // variables
            int vendorCopyrightStringResourceId;
            int vendorTopRawResourceId;
            // set vendor specific background
            if(vendorId.equals("08")) {
                // special for master-volt
                imageViewBackground.setImageDrawable(null);
                // The background drawable is cleared first so that the solid color is what shows.
                imageViewBackground.setBackgroundColor(0xFF5781BC);
                vendorCopyrightStringResourceId = this.getResources().getIdentifier("copyright_08", "string", this.getPackageName());
                vendorTopRawResourceId = this.getResources().getIdentifier("splash_mastervolt_top", "raw", this.getPackageName());
            } else {
                // other's vendors
                imageViewTop.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.splash_top));
                // Resources are looked up by name at run time; getIdentifier returns 0 when the
                // name does not exist.
                vendorTopRawResourceId = this.getResources().getIdentifier("splash_top", "raw", this.getPackageName());
                vendorCopyrightStringResourceId = this.getResources().getIdentifier("copyright", "string", this.getPackageName());
            }
            // top
            imageViewTop.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), vendorTopRawResourceId));
            // copyright
            textViewCopyright.setText(getText(vendorCopyrightStringResourceId));
        } catch(Exception eApplyCustomization) {
            eApplyCustomization.printStackTrace();
        }
    }

    // get application version
    public static String getApplicationVersion(Context context) {
        String versionName;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getApplicationContext().getPackageName();
        try {
            // The version name comes from the installed package's info; "?" is shown if the
            // package cannot be found.
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return versionName;
    }

    // local classes *****************************************************************************************
    // async task to load all data related to Elios4you device into a background thread
    private class StartUpAsyncTask extends AsyncTask<Void, Void, Void> {

        // state var
        private boolean importDemoData = false;

        // functions **********************
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // check whether to import demo data
            importDemoData = Elios4youApplication.getInstance().getLocalSettings().getDemoDataImported();
            // Defaults to 0 when the metadata is missing or not an integer, which means nothing is
            // imported.
            int applicationLastDemoDataVersion = 0;
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                applicationLastDemoDataVersion = Integer.parseInt(applicationInfo.metaData.get("demoDataVersion").toString());
            } catch (Exception e) {
                // metadata missing or invalid: keep version 0
            }
            int demoDataVersion = Elios4youApplication.getInstance().getLocalSettings().getDemoDataVersion();
            // Runs on the UI thread before the task starts. For example, stored version 2 with
            // manifest version 3 gives true; 3 with 3 gives false.
            importDemoData = demoDataVersion < applicationLastDemoDataVersion;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // import demo data when a newer version is available *********
            try {
                // Without an import the thread sleeps 1.5 seconds, so the splash stays visible for
                // a moment before the next screen.
                if(importDemoData) {
                    // import demo data from assets
                    DataBase.getInstance().importDemoDataFromAsset(getApplicationContext());
                    Elios4youApplication.getInstance().getLocalSettings().setDemoDataImported(true);
                    // set demo data version
                    int applicationLastDemoDataVersion = 0;
                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        // The manifest value is read again so that the stored version matches it
                        // after the import; on the next launch the two compare equal and the
                        // import is skipped.
                        applicationLastDemoDataVersion = Integer.parseInt(applicationInfo.metaData.get("demoDataVersion").toString());
                    } catch (Exception e) {
                        // metadata missing or invalid: keep version 0
                    }
                    Elios4youApplication.getInstance().getLocalSettings().setDemoDataVersion(applicationLastDemoDataVersion);
                } else {
                    // waiting a while....
                    Thread.sleep(1500);
                }
            }
            catch(Exception e) {
                // If the import throws before the version is saved, the stored version keeps its
                // old value and the import is tried again on the next launch; onPostExecute still
                // runs either way.
                e.printStackTrace();
            }
            // ******************************************************************
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // when finished open the proper activity and close the startup screen
            ActivityStartupCheck.activateCorrectActivity(ActivityStartup.this);
            ActivityStartup.this.finish();
        }
    }
}
