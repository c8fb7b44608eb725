/*
 * Base for the app's screens, which register with ActivitiesManager on create and unregister on
 * destroy. On resume a screen closes itself once the application is disposed, activates its status
 * bar widget and reapplies the brightness preference; pause deactivates the widget. A battery
 * broadcast receiver ties the keep-screen-on window flag to the charging state. The class also
 * offers a titled alert builder and helpers that show and hide one tracked progress dialog.
 */
package it.resis.elios4you.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.framework.widget.StatusBar;

public class BaseActivity extends Activity implements IApplicationActivity {

	/**
	 * Found lazily by R.id.statusBar; stays null on layouts without that view, and every use
	 * except setStatusBarTitle checks for null.
	 */
	private StatusBar statusBar;
	protected ProgressDialog progressDialog;
	protected boolean exitApplicationOnDestroy = false;
	/**
	 * Set after the first lookup, so a layout lacking the status bar is searched only once.
	 */
	private boolean statusBarCheck = false;
	private boolean batteryCharging = false;
	/**
	 * Mirrors the window's keep-screen-on flag so setKeepScreenOn can skip unchanged calls; starts
	 * false, matching a window without the flag.
	 */
	private boolean keepScreenOn = false;
	private boolean maximizeLuminosity = false;
	private BroadcastReceiver batteryInfoReceiver;
	/**
	 * Set when the screen is destroyed, so a task that ends later leaves its dialogs alone
	 * (Activity.isDestroyed needs API 17).
	 */
	protected boolean destroyed = false;


	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registra l'activity corrente
		ActivitiesManager.getInstance().addActivity(this);

		// Receiver per le informazioni sul cambiamento dello stato della batteria
		batteryInfoReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Runs on every battery change: unplugging clears the flag whatever the preference
				// says, and plugging in restores it from the stored keep-screen-on setting.
				batteryCharging = isCharging(intent);
				
				// Se la batteria non si sta ricaricando
				if (!batteryCharging)
					// Disattiva le preferenze per mantenere lo schermo acceso
					setKeepScreenOn(false);
				// altrimenti, se si sta ricaricando
				else
				{
					// Reimposta leggendo il dato dalle preferenze
					setKeepScreenOn(Elios4youApplication.getInstance().getLocalSettings().getKeepScreenOn());
				}
			}
		};

		// Verifica lo stato della batteria (si sta ricaricando oppure no)
		Intent batteryInfoIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));        
		// Passing a null receiver to registerReceiver just returns the last sticky battery intent,
		// so the current state is known at once instead of waiting for the next broadcast.
		batteryCharging = isCharging(batteryInfoIntent);
		
		// Se non si sta ricaricando
		if (!batteryCharging)
			// disabilita temporaneamente il mantenimento attivo dello schermo
			setKeepScreenOn(false);
		// altrimenti, se si sta ricaricando
		else
			// Imposta lo stato a quello indicato dalle preferenze
			setKeepScreenOn(Elios4youApplication.getInstance().getLocalSettings().getKeepScreenOn());
		
		// Registra il receiver
		registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Counts both CHARGING and FULL as charging; a missing status extra (-1) or a null intent,
	 * whose exception is caught, both give false.
	 */
	private static boolean isCharging(Intent batteryInfoIntent)
	{
		try
		{
			int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			
			if (status == BatteryManager.BATTERY_STATUS_CHARGING || 
					status == BatteryManager.BATTERY_STATUS_FULL)
				return true;
		}
		catch (Exception ex)
		{
			return false;
		}
		
		return false;
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (statusBar != null)
			statusBar.setActive(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once dispose has run, any screen coming back to the foreground closes itself instead of
		// using the released DeviceManager and database.
		if (Elios4youApplication.getInstance().isDisposed())
		{
			finish();
			return;
		}

		if (statusBar == null && statusBarCheck == false) 
		{
			statusBarCheck = true;
			statusBar = (StatusBar) findViewById(R.id.statusBar);
		}

		if (statusBar != null) 
			statusBar.setActive(true);		
		
    	// Reapplied on each resume so a brightness preference changed on another screen takes
    	// effect on return.
    	setMaximizeLuminosity(Elios4youApplication.getInstance().getLocalSettings().getMaximizeLuminosity());
	}
    
    public void setMaximizeLuminosity(boolean maximize)
    {
		// Early return keeps the window untouched when the cached state already matches; NONE
		// hands brightness back to the system setting.
		if (maximizeLuminosity == maximize)
			return;
		
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        
        if (maximize)
        {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        }
        else
        {
        	lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        getWindow().setAttributes(lp);
        
        maximizeLuminosity = maximize;
    }
    
    public void setKeepScreenOn(boolean flag)
    {
		if (keepScreenOn == flag)
			return;
		
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        if (flag)
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		window.setAttributes(layoutParams);
			
		keepScreenOn = flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Read by subclasses so work that finishes after destruction can skip the UI.
		destroyed = true;
		
		try
		{
			unregisterReceiver(batteryInfoReceiver);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
        // Rimuove la activity da quelle in elenco
        ActivitiesManager.getInstance().removeActivity(this);		

		// Ends the whole process after cleanup, but only for screens that set
		// exitApplicationOnDestroy.
		if (exitApplicationOnDestroy == true)
			 System.exit(0);
	}

	public void setStatusBarTitle(CharSequence title) {
		setStatusBarTitle(title != null ? title.toString() : null);
	}

	public void setStatusBarTitle(String title) {

		// Shares the one-time lookup with onResume, so a title can be set in onCreate before the
		// first resume.
		if (statusBar == null && statusBarCheck == false) {
			statusBarCheck = true;
			statusBar = (StatusBar) findViewById(R.id.statusBar);
		}

		statusBar.setTitle(title);
	}

	public AlertDialog.Builder getAlertDialogBuilder(String message)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getText(R.string.activity_dialog_generic_title));
		alertDialog.setMessage(message);

		return alertDialog;
	}    
	

    protected void showProgressDialog()
    {
    	showProgressDialog(getString(R.string.dialog_performing_operation));
    }
    
    public void showProgressDialog(int id)
    {
    	showProgressDialog(getString(id));
    }
    
    public void showProgressDialog(String description)
    {
		// Only the newest dialog is tracked, so hideProgressDialog dismisses the last one shown.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(description);
		progressDialog.show();
    }
    
    public void hideProgressDialog()
    {
    	// Calling with no dialog shown does nothing, and any exception from dismiss is swallowed.
    	try
    	{
	    	if (progressDialog != null)
	    	{
	    		progressDialog.dismiss();
	    		progressDialog = null;
	    	}
    	}
    	catch (Exception e)
    	{
    	}
    }   
	
	public BaseActivity getActivityThis()
	{
		return this;
	}
}
