/*
 * Shows the energy monitor screen. On creation and on each resume it sends the user to
 * ActivityStartupCheck when the stored device check flag is not true. Otherwise it inflates the
 * standard or "evo" layout and hands view updates to a MonitorHelperInterface implementation,
 * driven by a repeating one-second CountDownTimer. onResume switches the remote device's data
 * collection to FAST and starts the timer; onPause cancels the timer and switches collection to
 * SLOW. A vendor logo and a one-time promotional dialog are chosen from the stored hardware vendor
 * id and hardware mark, and a back press on helper page 2 scrolls to page 0 instead of leaving.
 */
package it.resis.elios4you.activities.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.ad.AdHelper;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.devices.IConfiguration;
import it.resis.elios4you.framework.devices.Parameter;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.popupmessage.MessagePopUpDialogHelper;
import it.resis.elios4you.widgets.navigationbar.NavigationBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

public class ActivityEnergyMonitor extends BaseActivity
{
/**
 * Threshold for the stored ad banner id: once the saved value reaches it, showPopUpMessage does
 * nothing, and ticking "don't show again" writes exactly this value.
 */
private static final int LAST_MESSAGE_ID = 16;
private NavigationBar navigationBar = null;
private MonitorHelperInterface monitorHelper;
private BroadcastReceiver mReceiver;
private BatteryLevelHelper batteryLevelHelper;
private AdHelper adHelper;
/**
 * Rearmed from its own onFinish, so it fires about once per second until stopRefresh cancels it.
 */
private CountDownTimer timerRefresh; 
private ImageView ivLogoLeft, ivLogoRight;
/**
 * Vendor id whose logo is currently applied; it is null until the first applyUICustomization call,
 * so that first call never takes the early return.
 */
private String hardwareVendorId = null;
/**
 * Assigned once a dialog is built and never set back to null, so the popup appears at most once
 * per activity instance.
 */
private MessagePopUpDialogHelper dialogHelper = null;

@Override public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Read before the disposed check so that the same flag picks both the layout and the helper
	// class below.
	boolean evo=Elios4youApplication.getInstance().getLocalSettings().getEvoViewEnabled();
    if (Elios4youApplication.getInstance().isDisposed()) {
    	finish();
    	return;
    }
    
    //ad show 
    adHelper = new AdHelper(this);
    
  
	// When the check is needed the activity finishes without setting a layout, so no views, helper
	// or timer exist on that path.
	if (isCheckNeeded()) {
		Intent intent = new Intent(getApplicationContext(), ActivityStartupCheck.class);
        startActivity(intent);
        finish();
	} else {    
	    if(evo)
	    	setContentView(R.layout.activity_monitor_evolution);
	    else
	    	setContentView(R.layout.activity_monitor);     
	   if (batteryLevelHelper != null) {
		    batteryLevelHelper.unregister(this);
		    batteryLevelHelper = null;
	    }
	    if (Elios4youApplication.getInstance().getLocalSettings().isBatteryLowWarningEnabled()) {
	    	batteryLevelHelper = new BatteryLevelHelper(this);
	    }
	    
	    ivLogoLeft = (ImageView)findViewById(R.id.ivLogoLeft);
	    ivLogoRight = (ImageView)findViewById(R.id.ivLogoRight);
	    
	    setStatusBarTitle(getText(R.string.activity_monitor_panel_synoptic_title));
	
	    navigationBar=(NavigationBar)findViewById(R.id.navigationBar);
	    navigationBar.selectAndDisableButton(NavigationBar.NavigationAction.MONITOR);
	   
	    // Picks the helper with the same flag as the layout; initialize receives this activity
	    // only after setContentView has run.
	    if(evo)
	    	monitorHelper=new MonitorHelperEvo();
	    else
	    	monitorHelper=new MonitorHelper();
	    monitorHelper.initialize(this);
	    
	    // A 1000 ms countdown with a 1000 ms tick finishes once per second; onFinish updates the
	    // views and restarts the timer, which gives a repeating refresh.
	    timerRefresh=new CountDownTimer(1000,1000){
			@Override
			public void onFinish() {
				monitorHelper.update();
				timerRefresh.start();
				
			}
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
        };
        startRefresh();
    }
}

/**
 * The null checks matter because timerRefresh is never created when onCreate redirects to the
 * startup check.
 */
private void startRefresh(){
    if(timerRefresh!=null)timerRefresh.start();
}

private void stopRefresh(){
    if(timerRefresh!=null)timerRefresh.cancel();
}


/**
 * Guards run in order: an existing dialog, a stored banner id at or above LAST_MESSAGE_ID, a
 * vendor id other than "00", and a mark compatible with neither feature each return without
 * showing anything. Any exception, for example from a null hardwareInfo, is printed and swallowed.
 */
private void showPopUpMessage() {
    try {
        if (dialogHelper != null)
            return;
        if (Elios4youApplication.getInstance().getLocalSettings().getAdBannerIdShown() >= LAST_MESSAGE_ID)
        	return;
    	String hardwareMark = ActivityStartupCheck.hardwareInfo.getHardwareMark();
    	if (!HardwareInfo.getVendorId(hardwareMark).equals("00"))
    		return;
        boolean is_pr = HardwareInfo.isPowerReducerCompatible(hardwareMark);
        boolean is_rc = HardwareInfo.isRedCapCompatible(hardwareMark);
        String msg;
        
        // Both flags pick the combined text and a single flag picks its own text; for example,
        // is_pr=true with is_rc=false gives adv_popup_pr.
        if (is_pr && is_rc) {
        	msg = getString(R.string.adv_popup_pr_rc);
        } else if (is_pr) {
        	msg = getString(R.string.adv_popup_pr);
        } else if (is_rc) {
        	msg = getString(R.string.adv_popup_rc);
        } else {
        	return;
        }
                
        dialogHelper = new MessagePopUpDialogHelper(this);
        dialogHelper.setOnDialogClickListener(new MessagePopUpDialogHelper.OnDialogClickListener() {
            @Override
            public void OnDialogClick(int idx, boolean dont_show_again) {
                // Index 0 is the first (more info) button and index 1 the close button; both store
                // the suppression value when the box is ticked.
                switch (idx) {
                case 0:
                    if (dont_show_again)
                        Elios4youApplication.getInstance().getLocalSettings().setAdBannerIdShown(LAST_MESSAGE_ID);
                    dialogHelper.dismiss();
                    String url_string;
                    String lang = Locale.getDefault().getLanguage();
                    // Only an Italian locale gets a language-specific page; every other language
                    // falls back to the English path.
                    if (lang.equals("it")) {
                        url_string = "http://www.vendor.example/lpapp1/"+lang;
                    } else {
                        url_string = "http://www.vendor.example/lpapp1/en";
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_string));
                    startActivity(intent);
                    break;
                case 1:
                    if (dont_show_again)
                        Elios4youApplication.getInstance().getLocalSettings().setAdBannerIdShown(LAST_MESSAGE_ID);
                    dialogHelper.dismiss();
                    break;
                default:
                    break;
                }
            }
        });
        dialogHelper.show(msg, MessagePopUpDialogHelper.BUTTONS_OKCLOSE, 
        	((String)getText(R.string.adv_popup_more_info)).toUpperCase(),
        	((String)getText(R.string.activity_dialog_close)).toUpperCase());
    } catch(Exception e) {
        e.printStackTrace();
    }
}

    /**
     * The timer is cancelled first so that no update runs while paused; a disposed application
     * closes the screen instead of slowing the remote device.
     */
    @Override protected void onPause() {
		    super.onPause();
			stopRefresh();
		    if (Elios4youApplication.getInstance().isDisposed())
		    	finish();
		    else
		    	DeviceManager.getRemoteDevice().setUpdateSpeed(DataCollector.UpdateSpeed.SLOW);	        	
    }

    @Override protected void onResume() {
    	    super.onResume();
    		// The receiver is created once and reused; it finishes this screen when an ACTION_MAIN
    		// broadcast carries activity_command "finish".
    		if(mReceiver == null) {
    			mReceiver = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    			    String s=intent.getStringExtra("activity_command");
    				if("finish".equals(s))
   						finish();
    				}
    			};
    		}
    		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_MAIN));
		    // A skipped firmware check expires after 3,600,000 ms (one hour). For example,
		    // 4,000,000 ms after the last check the skip is cleared and device_check_ok is set
		    // false, so isCheckNeeded below returns true outside demo mode and the startup check
		    // runs again.
		    if (ActivityStartupCheck.skipFirmwareUpdateCheck && (System.currentTimeMillis()-ActivityStartupCheck.lastFirmwareUpdateCheck > 3600000)) {
		    	ActivityStartupCheck.skipFirmwareUpdateCheck = false;
				setDeviceCheckOk(false);
			    Elios4youApplication.getInstance().getLocalSettings().setDeviceCheckPassed(false);
		    }
			if (isCheckNeeded()) {
				Intent intent = new Intent(getApplicationContext(), ActivityStartupCheck.class);
			    startActivity(intent);
			    finish();
			} else {
				showPopUpMessage();
				adHelper.showAvailableAd();
	    		applyUICustomization();
	    		try {
			        navigationBar.selectAndDisableButton(NavigationBar.NavigationAction.MONITOR);
				// When another monitor activity is the correct one, it is activated and this
				// method returns before startRefresh, leaving the timer stopped.
				if(ActivityStartupCheck.getCorrectActivityClass(getBaseContext())!=getClass()) {
					ActivityStartupCheck.activateCorrectActivity(getBaseContext());
					return;
				} else{
					// FAST here pairs with SLOW in onPause; the remote device is started if it is
					// not running, and only then are its data collectors enabled.
					DeviceManager.getRemoteDevice().setUpdateSpeed(DataCollector.UpdateSpeed.FAST);
			        if(!DeviceManager.getRemoteDevice().isRunning()) 
   			    		 DeviceManager.startRemoteDeviceUIThreadSafe();
	 			   	DeviceManager.getRemoteDevice().enableDataCollectors();
	 			   }
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This also runs after a caught exception, so the timer restarts even if device
				// setup failed.
				startRefresh();
	    			
		    	}
        }


	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (batteryLevelHelper != null) {
	    	batteryLevelHelper.unregister(this);
	    	batteryLevelHelper = null;
	    }
		if(mReceiver != null)
			unregisterReceiver(mReceiver);
	}
	

	/**
	 * Build.VERSION.SDK holds the API level as a string. Above 5, a first (non-repeated) back
	 * press on page 2 is consumed and scrolls to page 0, matching onBackPressed.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (monitorHelper.getScrollIndex()==2 && Integer.parseInt(Build.VERSION.SDK) > 5) {
    		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
    			Log.d("CDA","onKeyDown Called");
    			monitorHelper.scrollToPage(0);
    			return true;
    		}
    	}
	    return super.onKeyDown(keyCode,event);
	}


    @Override public void onBackPressed() {
    	if(monitorHelper.getScrollIndex()==2)
    		monitorHelper.scrollToPage(0);
    	else
    		super.onBackPressed();
    }

	
    /**
     * Skips all work when the stored vendor id equals the one last applied. Vendor "00" loads
     * e4y_custom_logo.png from the app storage folder; any other id loads the drawable
     * vendor_logo_ plus the lowercased id, so "AB" gives vendor_logo_ab.
     */
    private void applyUICustomization() {
    	String vendorId = Elios4youApplication.getInstance().getLocalSettings().getHardwareVendorId();
    	if (vendorId.equals(hardwareVendorId)) {
    		return; // no changes
    	}
    	
    	InputStream imageStream = null;	
    	String appFolder = Elios4youApplication.getApplicationStorageFolder();
    	
    	if (vendorId.equals("00")) {
	    	try {
	    		String storageFileName = "e4y_custom_logo.png"; 
		    	String customLogoFilePath =appFolder+"/"+storageFileName;
		        File f = new File(customLogoFilePath);
				imageStream = new FileInputStream(f);
				
		    } catch (Exception e) {
			   	e.printStackTrace();
		    }
    	} else {
            try {
            	String embeddedFileName = "vendor_logo_"+vendorId.toLowerCase()+".png";
            	String storageFileName = appFolder+"/"+embeddedFileName;
            	File f = new File(storageFileName);

      	        String drawableName = embeddedFileName.replace(".png", "");
                int resourceId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
            	imageStream = getBaseContext().getResources().openRawResource(resourceId);
            	
    	    } catch (Exception e) {
                // getIdentifier gives 0 for an unknown drawable and openRawResource then throws,
                // so no stream is left and both logos are hidden.
                imageStream = null;
    	    }
    	}
		
    	// A loaded logo is shown only in the right view; the left view is hidden in both branches.
    	if (imageStream != null) {
	    	try {
				Drawable d = Drawable.createFromStream(imageStream , null);
				imageStream.close();
				SystemUtilities.setImageViewLayerType(ivLogoLeft);
				SystemUtilities.setImageViewLayerType(ivLogoRight);
				ivLogoLeft.setImageDrawable(d);
				ivLogoRight.setImageDrawable(d);
				ivLogoRight.setVisibility(View.VISIBLE);
				ivLogoLeft.setVisibility(View.GONE);
	     	} catch(Exception e) {  }
    	} else {
    		ivLogoLeft.setVisibility(View.GONE);
    		ivLogoRight.setVisibility(View.GONE);
    	}
		// Recorded even when loading failed, so the same vendor id is not retried on later
		// resumes.
		hardwareVendorId = vendorId;
    }    

	/**
	 * Writes device_check_ok into the remote device's static configuration; skipped in demo mode,
	 * where isCheckNeeded ignores the flag anyway.
	 */
	private void setDeviceCheckOk(boolean state) {
		if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled())
			return;
        IConfiguration conf = DeviceManager.getRemoteDevice().getStaticConfiguration();
        Parameter param = new Parameter("device_check_ok", state);
        conf.setParameter(param);
	}
	
	/**
	 * Returns false only in demo mode or when device_check_ok exists and is true; a null
	 * configuration, a missing parameter or a false value all require the startup check.
	 */
	private boolean isCheckNeeded() {
		if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled())
			return false;
		IConfiguration conf1 = DeviceManager.getRemoteDevice().getStaticConfiguration();
		if (conf1 != null) {
			if (conf1.contains("device_check_ok")){
				if(conf1.getParameter("device_check_ok").getValueAsBoolean()) {
					Log.d("CHECK", "device_check_ok=true");
					return false;
				} else {
					Log.d("CHECK", "device_check_ok=false");
					return true;
				}
			} else {
				Log.d("CHECK", "device_check_ok missing");
				return true;
			}
		} else {
			Log.d("CHECK", "conf=null");
			return true;
		}
	}

}
