/*
 * Decides whether the app may go on to the energy monitor by checking the remote device first. On
 * each resume it hides every result panel and shows the connecting panel. Unless demo mode is on
 * or the stored check-passed flag is set, it then starts a background task that probes the device.
 * The task runs a fixed sequence: wizard completion, device start, hardware compatibility, vendor
 * identification, waiting for the device configuration, PATH normalization, vendor parameter
 * override, time zone offset and, in direct mode, clock drift. It returns one integer code, and
 * the UI-thread callback either records success and launches the next activity or reveals the
 * matching panel, whose public click methods open settings, updates or the wizard.
 */
package it.resis.elios4you.activities.startup;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.IContextHelpActivity;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.activities.mainmenu.ActivityMainMenu;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.settings.installation.ActivityClockSynchronization;
import it.resis.elios4you.activities.update.ActivityUpdate;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiSelectType;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.devices.IConfigurable;
import it.resis.elios4you.framework.devices.Parameter;
import it.resis.elios4you.framework.environment.DeviceConfiguration;
import it.resis.elios4you.framework.environment.Environment;
import it.resis.elios4you.framework.environment.Vendor;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.HardwareCompatibility;
import it.resis.elios4you.framework.remotedevice.elios4you.ClockInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.DeviceInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.widgets.navigationbar.NavigationBar;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

import java.net.ConnectException;

import javax.xml.xpath.XPathExpressionException;

public class ActivityStartupCheck extends BaseActivity implements IContextHelpActivity {
	
	/**
	 * Result codes produced by PerformChecksTask.doInBackground; onPostExecute maps CHECK_PASSED
	 * to leaving the screen and each other code to one visible panel.
	 */
	public final static int CHECK_PASSED = 0;
	public final static int NO_DEVICE_CONFIGURED = 1;
	public final static int NEED_FIRMWARE_UPDATE = 2;
	public final static int NEED_CLOCK_SYNC = 3;
	public final static int ERROR_UNKNOWN_DEVICE = 4;
	public final static int ERROR_HARDWARE_NOT_ALLOWED = 5;
	public final static int UPDATE_AVAILABLE = 6;
	
	/**
	 * Static so it survives clickSkip's finish-and-restart: when true, the next task ignores the
	 * compatibility verdict; clickDoFirmwareUpdate sets it back to false.
	 */
	public static boolean skipFirmwareUpdateCheck = false;
	/**
	 * Wall-clock milliseconds recorded each time a task reaches the firmware step, after
	 * compatibility has been obtained.
	 */
	public static long lastFirmwareUpdateCheck = 0;
	
	private NavigationBar navigationBar;
	private LinearLayout layoutNoConfiguration;
	private LinearLayout layoutConnecting;
	private LinearLayout layoutFirmwareUpdate;
	private LinearLayout layoutUpdateAvailable;
	private LinearLayout layoutUnknownDevice;
	private LinearLayout layoutUnallowedDeviceVendor;
	private LinearLayout layoutClockSync;
	private PerformChecksTask checkTask;
	private ConnectionConfiguration configuration;
	private TextView textViewConnectionInfo;
	private TextView textViewE4UConnectionInfo;
	private ConnectivityManager conManager;
	private TextView skipCheck;
	private TextView skipCheckMessage;
	/**
	 * Both strings are rebuilt in onProgressUpdate from the active Android network;
	 * e4uConnectionInfo is only ever reset to empty there.
	 */
	private String androidConnectionInfo = "";
	private String e4uConnectionInfo = "";
	private WifiManager wifiManager;
	
	/**
	 * Filled by the vendor loop of the task; being public static, the values remain available
	 * after this activity finishes.
	 */
	public static HardwareInfo hardwareInfo;
	public static DeviceInfo deviceInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_check);
		
		// Loaded once per activity instance; onResume reads only its direct-mode flag to decide
		// whether the skip controls are shown.
		configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(getApplicationContext());
				
		navigationBar = ((NavigationBar)findViewById(R.id.navigationBar));
		navigationBar.selectAndDisableButton(NavigationBar.NavigationAction.MONITOR);
		
		layoutNoConfiguration = (LinearLayout)findViewById(R.id.layoutNoConfiguration);		
		layoutConnecting = (LinearLayout)findViewById(R.id.layoutConnecting);
		layoutFirmwareUpdate = (LinearLayout)findViewById(R.id.layoutFirmwareUpdate);
		layoutUnknownDevice = (LinearLayout)findViewById(R.id.layoutUnknownDevice);
		layoutUnallowedDeviceVendor = (LinearLayout)findViewById(R.id.layoutUnallowedDeviceVendor);
		layoutClockSync = (LinearLayout)findViewById(R.id.layoutClockSync);
		layoutUpdateAvailable = (LinearLayout)findViewById(R.id.layoutUpdateAvailable);
		
		textViewConnectionInfo = (TextView)findViewById(R.id.textViewConnectionInfo);
		textViewE4UConnectionInfo = (TextView)findViewById(R.id.textViewE4UConnectionInfo);
		
		skipCheck = (TextView)findViewById(R.id.skipCheck);
		skipCheckMessage = (TextView)findViewById(R.id.skipCheckMessage);
		
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		//get connectivity data
		conManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		
		setStatusBarTitle(getResources().getString(R.string.app_name));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		stopTask();
		
		if(Elios4youApplication.getInstance().isDisposed())
			finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The skip link and its message are offered only outside direct mode; in direct mode they
		// are hidden.
		if(configuration.isDirectMode()) {
			skipCheck.setVisibility(View.GONE);
			skipCheckMessage.setVisibility(View.GONE);
		}
		else {
			skipCheck.setVisibility(View.VISIBLE);
			skipCheckMessage.setVisibility(View.VISIBLE);
		}			
		
		navigationBar.selectAndDisableButton(NavigationBar.NavigationAction.MONITOR);
		// Runs on every resume, so coming back from Wi-Fi settings, the wizard or an update screen
		// starts a fresh check.
		doChecks();
	}
	
	/**
	 * cancel(true) interrupts the worker thread, so a Thread.sleep in the task throws
	 * InterruptedException and doInBackground returns null; any exception from cancelling is
	 * ignored.
	 */
	private void stopTask() {
		try {
			if(checkTask != null && checkTask.getStatus() == AsyncTask.Status.RUNNING)
				checkTask.cancel(true);
		} catch(Exception ex) { }
	}
	
	/**
	 * The flag lives in local settings, so a passed check persists across activity instances.
	 */
	private static void setDeviceCheckPassed(boolean value) {
		Elios4youApplication.getInstance().getLocalSettings().setDeviceCheckPassed(value);
	}
	
	private static boolean getDeviceCheckPassed() {
		return Elios4youApplication.getInstance().getLocalSettings().getDeviceCheckPassed();
	}
	
	public static void activateCorrectActivity(Context context) {
		context.startActivity(new Intent(context, getCorrectActivityClass(context)));
	}
	
	/**
	 * Clears the passed flag whenever the device configuration is not marked updated or reading it
	 * throws, so an earlier pass cannot bypass the check. Example: flag true, configuration not
	 * updated, demo off: flag becomes false and this class is returned; with demo on the monitor
	 * is returned regardless.
	 */
	public static Class<?> getCorrectActivityClass(Context context) {
		try {
			if(!DeviceManager.getDeviceConfiguration().isUpdated())
				setDeviceCheckPassed(false);
		}
		catch(Exception ex) {
			setDeviceCheckPassed(false);
		}
		
		if(!getDeviceCheckPassed() && !Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
			return ActivityStartupCheck.class;
		}
		else {
			return ActivityEnergyMonitor.class;
		}
	}
	
	public void clickWiFiManager(View v)  {
    	Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    	startActivity(intent);
    }
	
	/**
	 * The AUTO_EXECUTE extra names the action the started update activity is asked to run.
	 */
	public void clickCheckAppUpdates(View v)  {
        Intent intent = new Intent(getBaseContext(), ActivityUpdate.class);
        intent.putExtra("AUTO_EXECUTE", "APP_INTERNET_UPDATE");
        startActivity(intent);
    }
	
	/**
	 * Demo mode is recorded in local settings and the global data set before navigation, because
	 * getCorrectActivityClass returns the monitor whenever demo mode is enabled. If starting the
	 * remote device throws, the exception is swallowed and this screen stays open.
	 */
	public void clickStartDemoMode(View v) {
		Elios4youApplication.getInstance().getLocalSettings().setDemoModeEnabled(true);
		GlobalDataSet.getInstance().getDataSet().addProperty("demoMode", true);
		ActivityAnalysis.updateViewRequest = true;
		
		try {
			DeviceManager.startRemoteDeviceUIThreadSafe();
			activateCorrectActivity(this);
			finish();
		}
		catch(Exception ex) { }
	}
	
	public void clickStartConfigurationWizard(View v) {
		WizardActivity.startWizard(this, WizardE4UWiFiSelectType.class, new WizardConfiguration());
	}
	
	/**
	 * Turning the skip flag off first means the check after the update again enforces the
	 * compatibility verdict.
	 */
	public void clickDoFirmwareUpdate(View v) {
		skipFirmwareUpdateCheck = false;
		Intent intent = new Intent(getBaseContext(), ActivityUpdate.class);
        intent.putExtra("AUTO_EXECUTE", "FIRMWARE_INCAPSULATED_UPDATE");
        startActivity(intent);
	}
	
	public void clickGoEliosClockSync(View v) {
		Intent intent = new Intent(getBaseContext(), ActivityClockSynchronization.class);
        startActivity(intent);
	}
	
	public void clickGoAndroidTimeSettings(View v) {
		Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
    	startActivity(intent);
	}
	
	public void clickExitApp(View v)
  	{
        Intent intent = new Intent(getBaseContext(), ActivityMainMenu.class);
        intent.putExtra("AUTO_EXECUTE", "EXIT_APP");
        startActivity(intent);
	}
  	
  	public void clickUpdateApp(View v)
  	{
        Intent intent = new Intent(getBaseContext(), ActivityUpdate.class);
        intent.putExtra("AUTO_EXECUTE", "APP_INTERNET_UPDATE");
        startActivity(intent);
	}
	
	/**
	 * Restarts this same activity with its original intent; the static skip flag carries over, so
	 * the new instance's task passes the firmware step.
	 */
	public void clickSkip(View v) {
		skipFirmwareUpdateCheck = true;
		finish();
		startActivity(getIntent());
	}
	
	/**
	 * Panels are reset before any early return, so even a resume during a running task shows only
	 * the connecting view.
	 */
	private void doChecks() {
		layoutNoConfiguration.setVisibility(View.GONE);
		layoutUnknownDevice.setVisibility(View.GONE);
		layoutUnallowedDeviceVendor.setVisibility(View.GONE);
		layoutFirmwareUpdate.setVisibility(View.GONE);
		layoutClockSync.setVisibility(View.GONE);
		layoutUpdateAvailable.setVisibility(View.GONE);
		
		layoutConnecting.setVisibility(View.VISIBLE);
		
		// A run already in progress and not cancelled is not restarted; only the layouts are reset
		// to the connecting view.
		if(	checkTask != null && checkTask.getStatus() == AsyncTask.Status.RUNNING && !checkTask.isCancelled() )
			return;
		
		// Demo mode bypasses the device probe entirely.
		if(Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
			activateCorrectActivity(this);
			finish();
			return;
		}
		
		// A stored pass skips the probe; otherwise a new task is created, since an AsyncTask
		// instance can execute only once.
		if(!getDeviceCheckPassed()) {
			checkTask = new PerformChecksTask();
			checkTask.execute();
		}
		else {
			activateCorrectActivity(this);
			finish();
		}		
	}
	
	/**
	 * Background probe of the remote device. Every wait loop also exits on cancellation, and a
	 * null result leaves the connecting panel in place.
	 */
	private class PerformChecksTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			try {
				// Runs on the UI thread, so it uses the UI-thread-safe start; doInBackground
				// retries with the plain start if the device is still not running.
				if(!DeviceManager.getRemoteDevice().isRunning())
					DeviceManager.startRemoteDeviceUIThreadSafe();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			try {
			// getActiveNetworkInfo returns null when there is no active network; the resulting
			// exception is caught below and shown as no connectivity.
			switch (conManager.getActiveNetworkInfo().getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				androidConnectionInfo = getResources()
						.getString(
								R.string.activity_device_check_connectivity_mobile);
				break;

			case ConnectivityManager.TYPE_WIFI:
				androidConnectionInfo = getResources()
						.getString(
								R.string.activity_device_check_connectivity_wifi);
				// The Wi-Fi label and the SSID are separated by a newline; if the SSID cannot be
				// read, "?" is appended instead.
				androidConnectionInfo = androidConnectionInfo + "\n";
				try {
					androidConnectionInfo = androidConnectionInfo
							+ wifiManager.getConnectionInfo().getSSID();
				} catch (Exception ex) {
					androidConnectionInfo = androidConnectionInfo + "?";
				}
				break;

			default:
				androidConnectionInfo = getResources()
						.getString(
								R.string.activity_device_check_no_connectivity);
				e4uConnectionInfo = "";
				break;
			}
			} catch(Exception ex) {
				androidConnectionInfo = getResources()
						.getString(
								R.string.activity_device_check_no_connectivity);
				e4uConnectionInfo = "";
			}
			
			textViewConnectionInfo.setText(androidConnectionInfo);
			textViewE4UConnectionInfo.setText(e4uConnectionInfo);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				new ConnectionConfiguration().loadFromSharedPreferences(ActivityStartupCheck.this);
				
				// Refreshes the connectivity text before any device work that may block.
				publishProgress();

				// A null return is ignored by onPostExecute, so the screen keeps showing the
				// connecting panel.
				if(Elios4youApplication.getInstance() == null)
					return null;
				
				if(DeviceManager.getRemoteDevice() == null)
					return null;
				
				// An incomplete installation wizard ends the check at once with the
				// no-configuration panel, before any device communication.
				if(!Elios4youApplication.getInstance().getLocalSettings().getInstallationWizardComplete())
					return NO_DEVICE_CONFIGURED;
				
				try {
					if(!DeviceManager.getRemoteDevice().isRunning())
						DeviceManager.startRemoteDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(isCancelled())
					return null;
				
				HardwareCompatibility compatibility = null;
				
				//start hardware checks
				boolean checkCompatibility = Elios4youApplication.getInstance().getLocalSettings().getCheckHWCompatibility();
				// Polls until a compatibility value arrives or the task is cancelled; a thrown
				// exception waits one second before the next attempt.
				while(true)
				{
					try {
						compatibility = DeviceManager.getRemoteDevice().getCompatibility(getApplicationContext());
					} catch (Exception e) {
						Thread.sleep(1000);
					}
					
					if(compatibility != null || isCancelled())
					{
						break;
					}
				}
						
				if(isCancelled())
					return null;

				//firmware update of incapsulated UC
				lastFirmwareUpdateCheck = System.currentTimeMillis();
				// Applies only when the hardware check setting is on and the user has not skipped:
				// NOT_COMPATIBLE and UNKNOWN_HARDWARE stop the check, and any other value
				// continues.
				if(checkCompatibility && !skipFirmwareUpdateCheck) {
					switch(compatibility) {
					case NOT_COMPATIBLE: return NEED_FIRMWARE_UPDATE;
					case UNKNOWN_HARDWARE: return ERROR_UNKNOWN_DEVICE;
					}
				}

				// The vendor loop below retries until hardware and device info are read and the
				// vendor is applied. A ConnectException waits one second before retrying, while
				// other exceptions retry at once.
				boolean completed = false;

				//configure Vendor
				while(true)
				{
					publishProgress();
					
					try {
						hardwareInfo = DeviceManager.getRemoteDevice().getCommandHelper().getHardwareInfo();
						deviceInfo = DeviceManager.getRemoteDevice().getCommandHelper().getDeviceInfo();
						
						// If hardwareInfo is null, this call throws into the catch-all and the
						// loop retries.
						Elios4youApplication.getInstance().getLocalSettings().setRedCapMenuVisible(HardwareInfo.isRedCapCompatible(hardwareInfo.getHardwareMark()));
						
						if(hardwareInfo != null) {
							Parameter parameter = new Parameter("hardware_marking", hardwareInfo.getHardwareMark());
							DeviceManager.getRemoteDevice().getStaticConfiguration().setParameter(parameter);
						}
							
						String vendorId = hardwareInfo.getVendorId();
						
						Vendor vendor = Environment.getInstance(getApplicationContext()).getVendor(hardwareInfo.getVendorId());
						
						Elios4youApplication.getInstance().getLocalSettings().setHardwareVendorId(vendorId);						
						Environment.getInstance(getApplicationContext()).setActiveVendor(vendor);
						
						// The vendor gate is applied only with the compatibility check on and the
						// mandatory_vendor_id feature enabled (defaulting to true). An unknown
						// vendor id stops the check. Vendor preferences are loaded only when the
						// stored loaded-vendor id differs, so they are not reapplied on every
						// start.
						if(checkCompatibility && Environment.getInstance(getApplicationContext()).isFeatureEnabled("mandatory_vendor_id", true)) {
							//check if vendor is compatible with app
							if(!Environment.getInstance(getApplicationContext()).existsVendor(vendorId)) {
								return ERROR_HARDWARE_NOT_ALLOWED;
							}
							
							//load preferences for that vendor				
							if(!Elios4youApplication.getInstance().getLocalSettings().getVendorPreferencesLoaded().equals(vendorId)) {
								vendor.loadPreferences(getApplicationContext());
								Elios4youApplication.getInstance().getLocalSettings().setVendorPreferencesLoaded(vendorId);
							}
						}
						
						//all vendor config completed
						completed = true;
						break;
					} catch(ConnectException cEx) {
						Thread.sleep(1000);
					} catch(XPathExpressionException xEx) {
						xEx.printStackTrace();
					} catch(Exception ex) { }
					
					if(completed || isCancelled())
						break;
				}
				
				if(isCancelled())
					return null;
								
				//load configuration from device
				IConfigurable device = DeviceManager.getRemoteDevice();
				// Waits for the device configuration to be read, updating the connectivity text
				// and sleeping one second per round.
				while(true) {
					if(device.getConfiguration().isUpdated() || isCancelled())
						break;
					
					publishProgress();
											
					Thread.sleep(1000);
				}
				
				if(isCancelled())
					return null;
				
				//retrieve PATH variable
				Parameter parameter = device.getConfiguration().getParameter("PATH");
				
				//check PATH
				if(parameter != null) {
					//retrieve value of PATH variable
					String value = parameter.getValue().trim();
					
					// Relative PATH values are made absolute and written back. Example: " data "
					// trims to "data" and is written as "/data". An empty value, or one starting
					// with / or \, is left unchanged, and a write failure is only printed.
					if(!value.equals("") && !value.startsWith("/") && !value.startsWith("\\")) {
						value = "/"+value;
	
						parameter.setValue(value);
	
						device.getConfiguration().setParameter(parameter);
						
						//write into the device
						try {
							device.getConfiguration().write(true);
						} catch(ConfigurationException cEx) {
							cEx.printStackTrace();
						}
					}
				}
				
				//override vendor parameters
				if(device.getConfiguration().isUpdated() && hardwareInfo != null) {
					completed = false;
					
					Vendor vendor = Environment.getInstance(getApplicationContext()).getVendor(hardwareInfo.getVendorId());
					
					if(vendor != null) {
						DeviceConfiguration deviceConfiguration = vendor.getDeviceConfiguration(DeviceManager.getRemoteDevice().getSignature());
						
						if(deviceConfiguration != null) {
							if(device.getConfiguration().override(deviceConfiguration.getParameters())) {
								while(true) {
									//write configuration into the device
									try {
										device.getConfiguration().write(true);
										completed = true;
										break;
									} catch(ConfigurationException cEx) {
										Thread.sleep(1000);
									}
									
									if(completed || isCancelled())
										break;
								}
							}
						}
					}
				}
				
				if(isCancelled())
					return null;
				
				int tzo = 0;

				//check if time zone has been set
				while(true) {
					try {
						if (device.getConfiguration().getParameter("TZO") == null)
							break;

						int deviceTZO = device.getConfiguration()
								.getParameter("TZO").getValueAsInt();

						int appTZO = DateUtiltities
								.getTimeZoneOffset(device.getConfiguration()
										.getParameter("ZONE").getValue());

						if (deviceTZO == appTZO) {
							tzo = 0;
						} else {
							device.getConfiguration().getParameter("TZO")
									.setValue(appTZO);
							device.getConfiguration().write(true);

							Thread.sleep(2000);

							tzo = 1;
						}
						break;
					} catch (Exception ex) {
						if (isCancelled()) {
							tzo = 1;
							break;
						}
					}
				}
				
				{
					//check system clock synchronization
					ConnectionConfiguration conf = new ConnectionConfiguration();
					conf.loadFromSharedPreferences(getApplicationContext());
					
					// The clock drift check runs only in direct mode. A ConnectException while
					// reading the clock retries. An exception raised by needSynchronization is treated
					// as no sync needed.
					if(conf.isDirectMode()) {
						ClockInfo clock = null;
						
						//retrieve clock information from device
						while(true) {
							try {
								clock = DeviceManager.getRemoteDevice().getCommandHelper().getClock();
									
								//if the clock drift is too high return NEED_CLOCK_SYNC error
								try {
									if(clock.needSynchronization())
										return NEED_CLOCK_SYNC;
								} catch(Exception ce) {
									
								}
								
								break;
							}
							catch(ConnectException ce) {
								
							}
								
							if(clock != null || isCancelled())
								break;
						}
							
					}
				}

				// Marks the pass in the device's static configuration before the pass code is
				// returned.
				DeviceManager.getRemoteDevice().getStaticConfiguration().setParameter(new Parameter("device_check_ok", true));
	
				//all checks passed!
				return CHECK_PASSED;
			}
			catch(InterruptedException ex) {
				// Reached when cancellation interrupts a sleep; the method then falls through to
				// return null.
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Cancelled runs and null results leave the panels untouched, so only completed checks
			// change the screen.
			if(isCancelled())
				return;
			
			if(result == null)
				return;
			
			layoutNoConfiguration.setVisibility(View.GONE);
			layoutConnecting.setVisibility(View.GONE);
			layoutUnknownDevice.setVisibility(View.GONE);
			layoutUnallowedDeviceVendor.setVisibility(View.GONE);
			layoutFirmwareUpdate.setVisibility(View.GONE);
			layoutClockSync.setVisibility(View.GONE);
			
			switch(result) {
			case CHECK_PASSED:
				// Persisting the pass lets later calls to getCorrectActivityClass go straight to
				// the monitor, as long as the device configuration stays updated.
				setDeviceCheckPassed(true);
				activateCorrectActivity(ActivityStartupCheck.this);
				finish();
				break;
			
			case NO_DEVICE_CONFIGURED:
				layoutNoConfiguration.setVisibility(View.VISIBLE);
				break;
				
			case NEED_FIRMWARE_UPDATE:
				layoutFirmwareUpdate.setVisibility(View.VISIBLE);
				break;
				
			case ERROR_UNKNOWN_DEVICE:
				layoutUnknownDevice.setVisibility(View.VISIBLE);
				break;
				
			case UPDATE_AVAILABLE:
				layoutUpdateAvailable.setVisibility(View.VISIBLE);
				break;
				
			case NEED_CLOCK_SYNC:
				layoutClockSync.setVisibility(View.VISIBLE);
				break;
				
			case ERROR_HARDWARE_NOT_ALLOWED:
				layoutUnallowedDeviceVendor.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	/**
	 * No context help is provided for this screen.
	 */
	@Override
	public String getHelpContext() {
		return null;
	}
}
