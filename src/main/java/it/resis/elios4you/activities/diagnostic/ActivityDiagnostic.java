/*
 * Shows diagnostics for the remote device connection: Wi-Fi signal and addresses, firmware and
 * hardware details, server connection counters, the time span of stored historical samples, and
 * the raw device log. onCreate starts five AsyncTasks side by side. Each task looks up its views
 * in onPreExecute on the UI thread, queries DeviceManager.getRemoteDevice() in doInBackground, and
 * fills its section in onProgressUpdate or onPostExecute, hiding that section's spinner. The tasks
 * share the configuration field, which is loaded before any task starts. onPause finishes the
 * activity, and onDestroy cancels all five tasks so their polling loops end.
 */
package it.resis.elios4you.activities.diagnostic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.connectivity.ConnectionInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.DeviceInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.RemoteWiFiInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.ServerConnectionInfo;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.widget.PageControl;
import it.resis.elios4you.framework.widget.SwipeView;
import it.resis.elios4you.framework.wifi.WiFiDiagnosticData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActivityDiagnostic extends BaseActivity {

	/**
	 * Signal range drawn by the strength bars. Each bar's max is |-90 - (-30)| = 60, and its
	 * progress is signal - (-90). For example, -60 dBm gives 30 of 60, a half-filled bar.
	 */
	private static final int WIFI_MIN_DB_VALUE = -90;
	private static final int WIFI_MAX_DB_VALUE = -30;
	/**
	 * Task references are kept so that onDestroy can cancel every loop this screen started.
	 */
	private GetEliosDataInfoTask getEliosDataInfoTask;
	private GetFirmwareInfoTask getFirmwareInfoTask;
	private GetServerConnectionInfoTask getServerConnectionInfoTask;
	private GetWifiInfoTask getWifiInfoTask;
	private GetDeviceLogTask getDeviceLogTask;
	/**
	 * Loaded in onCreate and read by GetWifiInfoTask, both when it picks the direct or indirect
	 * layout and when it tags each sample.
	 */
	ConnectionConfiguration configuration;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diagnostic);
		setStatusBarTitle(getString(R.string.activity_diagnostic_title));

		// Must be loaded before the tasks are created, because GetWifiInfoTask.onPreExecute runs
		// synchronously inside executeOnExecutor and reads isDirectMode at once.
		configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(getApplicationContext());

		PageControl pageControl = (PageControl) findViewById(R.id.pageControl);
		SwipeView swipeView = (SwipeView) findViewById(R.id.swipeView);
		swipeView.setPageControl(pageControl);

		getWifiInfoTask = new GetWifiInfoTask();
		// From API 11, plain execute runs tasks one after another on a serial executor. The Wi-Fi
		// and server loops never return on their own, so they would starve the other tasks. The
		// thread pool lets all five run concurrently.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWifiInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			getWifiInfoTask.execute((Void[]) null);
		}

		getServerConnectionInfoTask = new GetServerConnectionInfoTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getServerConnectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			getServerConnectionInfoTask.execute((Void[]) null);

		}

		getFirmwareInfoTask = new GetFirmwareInfoTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getFirmwareInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			getFirmwareInfoTask.execute((Void[]) null);
		}

		getEliosDataInfoTask = new GetEliosDataInfoTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getEliosDataInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			getEliosDataInfoTask.execute((Void[]) null);
		}

		// Unlike the others, this task delivers one final result through onPostExecute instead of
		// repeated progress updates.
		getDeviceLogTask = new GetDeviceLogTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getDeviceLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			getDeviceLogTask.execute((Void[]) null);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the worker thread, which cuts short any Thread.sleep. The loops
		// swallow the InterruptedException, see isCancelled() is true, and return.
		getServerConnectionInfoTask.cancel(true);
		getWifiInfoTask.cancel(true);
		getFirmwareInfoTask.cancel(true);
		getEliosDataInfoTask.cancel(true);
		getDeviceLogTask.cancel(true);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The diagnostic screen does not survive leaving the foreground. finish() leads to
		// onDestroy, which stops all polling.
		this.finish();
	}

	public void clickBack(View v) {
		finish();
	}

	/**
	 * Maps dBm to a label: below -80 is low, -80 to -61 is medium, and -60 or above is high. For
	 * example, -75 gives medium and exactly -60 gives high.
	 */
	private String getSignalStrength(int value) {
		if (value < -80)
			return getResources().getString(R.string.activity_diagnostic_signal_strength_low);
		if (value < -60)
			return getResources().getString(R.string.activity_diagnostic_signal_strength_medium);
		return getResources().getString(R.string.activity_diagnostic_signal_strength_high);
	}

	/**
	 * Classe AsyncTask. Questa classe è un task di recupero informazioni di
	 * Wi-Fi.
	 * 
	 */
	private class GetWifiInfoTask extends AsyncTask<Void, WiFiDiagnosticData, Void> {

		/**
		 * Only the views of one layout branch (direct or indirect) are looked up in onPreExecute.
		 * The other branch's fields stay null and must not be touched.
		 */
		private TextView textViewLocalIpAddress;
		private TextView textViewRemoteIpAddress;
		private TextView textViewWiFiName;
		private WifiManager wifiManager;
		private TextView textViewWiFiSignalE4U;
		private TextView textViewWiFiSignalAndroid;
		private ProgressBar progressBarWifi;
		private TextView textViewWiFiChannel;
		private LinearLayout linearLayoutDirect;
		private LinearLayout linearLayoutIndirect;
		private ProgressBar progressBarDirectE4U;
		private TextView textViewDirectE4UInfo;
		private TextView textViewIndirectAndroidInfo;
		private TextView textViewIndirectE4UInfo;
		private TextView textViewDirectAndroidInfo;
		private TextView textViewDirectConnectionInfo;
		private ProgressBar progressBarIndirectAndroid;
		private ProgressBar progressBarIndirectE4U;
		private TextView textViewIndirectConnectionInfoE4U;
		private TextView textViewIndirectConnectionInfoAndroid;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Used from the background loop to read the phone's own SSID and RSSI.
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			// Shows and wires only the layout that matches the configured connection mode.
			// onProgressUpdate picks its branch from data.directMode, which comes from the same
			// configuration, so the branch it writes to matches the views found here.
			if (configuration.isDirectMode()) {

				linearLayoutDirect = (LinearLayout) findViewById(R.id.linearLayoutDirect);
				linearLayoutDirect.setVisibility(View.VISIBLE);

				ImageView imageViewDirectAndroid = (ImageView) findViewById(R.id.imageViewDirectAndroid);
				SystemUtilities.setImageViewLayerType(imageViewDirectAndroid);
				imageViewDirectAndroid.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
						R.raw.android_device));

				ImageView imageViewDirectElios = (ImageView) findViewById(R.id.imageViewDirectElios);
				SystemUtilities.setImageViewLayerType(imageViewDirectElios);
				imageViewDirectElios.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
						R.raw.device_cropped_antenna));

				progressBarDirectE4U = (ProgressBar) findViewById(R.id.progressBarDirectE4U);
				// Bar range is 60 steps, one per dBm between -90 and -30.
				progressBarDirectE4U.setMax(Math.abs(WIFI_MIN_DB_VALUE - WIFI_MAX_DB_VALUE));

				textViewDirectE4UInfo = (TextView) findViewById(R.id.textViewDirectE4UInfo);
				textViewDirectAndroidInfo = (TextView) findViewById(R.id.textViewDirectAndroidInfo);
				textViewDirectConnectionInfo = (TextView) findViewById(R.id.textViewDirectConnectionInfo);

			} else {

				linearLayoutIndirect = (LinearLayout) findViewById(R.id.linearLayoutIndirect);
				linearLayoutIndirect.setVisibility(View.VISIBLE);

				ImageView imageViewIndirectAndroid = (ImageView) findViewById(R.id.imageViewIndirectAndroid);
				SystemUtilities.setImageViewLayerType(imageViewIndirectAndroid);
				imageViewIndirectAndroid.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
						R.raw.android_device));

				ImageView imageViewIndirectElios = (ImageView) findViewById(R.id.imageViewIndirectElios);
				SystemUtilities.setImageViewLayerType(imageViewIndirectElios);
				imageViewIndirectElios.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
						R.raw.device_cropped_antenna));

				ImageView imageViewIndirectRouter1 = (ImageView) findViewById(R.id.imageViewIndirectRouter1);
				SystemUtilities.setImageViewLayerType(imageViewIndirectRouter1);
				imageViewIndirectRouter1.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
						R.raw.router));

				progressBarIndirectAndroid = (ProgressBar) findViewById(R.id.progressBarIndirectAndroid);
				progressBarIndirectAndroid.setMax(Math.abs(WIFI_MIN_DB_VALUE - WIFI_MAX_DB_VALUE));

				progressBarIndirectE4U = (ProgressBar) findViewById(R.id.progressBarIndirectE4U);
				progressBarIndirectE4U.setMax(Math.abs(WIFI_MIN_DB_VALUE - WIFI_MAX_DB_VALUE));

				textViewIndirectE4UInfo = (TextView) findViewById(R.id.textViewIndirectE4UInfo);
				textViewIndirectAndroidInfo = (TextView) findViewById(R.id.textViewIndirectAndroidInfo);
				textViewIndirectConnectionInfoAndroid = (TextView) findViewById(R.id.textViewIndirectConnectionInfoAndroid);
				textViewIndirectConnectionInfoE4U = (TextView) findViewById(R.id.textViewIndirectConnectionInfoE4U);

			}

			// These views are shared by both modes and always looked up.
			progressBarWifi = (ProgressBar) findViewById(R.id.progressBarWifi);

			textViewWiFiName = (TextView) findViewById(R.id.textViewWiFiName);
			textViewWiFiSignalE4U = (TextView) findViewById(R.id.textViewWiFiSignalE4U);
			textViewWiFiSignalAndroid = (TextView) findViewById(R.id.textViewWiFiSignalAndroid);
			textViewWiFiChannel = (TextView) findViewById(R.id.textViewWiFiChannel);
			textViewRemoteIpAddress = (TextView) findViewById(R.id.textViewIpAddress);
			textViewLocalIpAddress = (TextView) findViewById(R.id.textViewLocalIpAddress);

		}

		@Override
		protected void onProgressUpdate(WiFiDiagnosticData... values) {
			super.onProgressUpdate(values);

			// doInBackground publishes exactly one sample per call, so only the first element is
			// used.
			WiFiDiagnosticData data = values[0];

			textViewWiFiName.setText(data.wifiName);
			textViewWiFiSignalE4U.setText(String.valueOf(data.deviceSignal) + " dBm");
			textViewWiFiSignalAndroid.setText(String.valueOf(data.androidSignal) + " dBm");

			textViewWiFiChannel.setText(String.valueOf(data.channel));
			textViewRemoteIpAddress.setText(String.valueOf(data.remoteIpAddress));
			textViewLocalIpAddress.setText(String.valueOf(data.localIpAddress));

			// Hides the loading spinner on the first sample. Later samples leave it hidden.
			progressBarWifi.setVisibility(View.INVISIBLE);

			if (data.directMode) {
				textViewDirectAndroidInfo.setText(data.localIpAddress);
				textViewDirectE4UInfo.setText(data.remoteIpAddress);
				textViewDirectConnectionInfo.setText(getResources().getString(
						R.string.activity_diagnostic_signal_strength)
						+ " "
						+ String.valueOf(data.deviceSignal)
						+ " "
						+ "dBm"
						+ " ("
						+ getSignalStrength(data.deviceSignal)
						+ ")");
				// Offsets the RSSI into the bar's 0..60 range. For example, -70 dBm becomes 20.
				progressBarDirectE4U.setProgress(data.deviceSignal - WIFI_MIN_DB_VALUE);
				progressBarDirectE4U.invalidate();
			}

			else {
				textViewIndirectAndroidInfo.setText(data.localIpAddress);
				textViewIndirectE4UInfo.setText(data.remoteIpAddress);
				textViewIndirectConnectionInfoE4U.setText(getResources().getString(
						R.string.activity_diagnostic_signal_strength)
						+ " "
						+ String.valueOf(data.deviceSignal)
						+ " "
						+ "dBm"
						+ " ("
						+ getSignalStrength(data.deviceSignal) + ")");
				textViewIndirectConnectionInfoAndroid.setText(getResources().getString(
						R.string.activity_diagnostic_signal_strength)
						+ " "
						+ String.valueOf(data.androidSignal)
						+ " "
						+ "dBm"
						+ " ("
						+ getSignalStrength(data.androidSignal)
						+ ")");
				// The indirect layout has two bars: one for the phone's link and one for the
				// device's link.
				progressBarIndirectAndroid.setProgress(data.androidSignal - WIFI_MIN_DB_VALUE);
				progressBarIndirectAndroid.invalidate();
				progressBarIndirectE4U.setProgress(data.deviceSignal - WIFI_MIN_DB_VALUE);
				progressBarIndirectE4U.invalidate();

			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Repeats every 10 seconds until cancelled. If any query throws, the catch swallows
			// it. The next attempt then starts at once, because the sleep sits inside the try.
			while (!isCancelled()) {

				try {
					WiFiDiagnosticData wiFiDiagnosticData = new WiFiDiagnosticData();

					// Phone-side Wi-Fi data comes from WifiManager. The device-side RSSI and
					// channel come from the remote device's command helper below.
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					wiFiDiagnosticData.wifiName = wifiInfo.getSSID();
					wiFiDiagnosticData.androidSignal = wifiInfo.getRssi();

					ConnectionInfo connectionInfo = DeviceManager.getRemoteDevice().getConnectionInfo();
					wiFiDiagnosticData.remoteIpAddress = connectionInfo.getRemoteAddress();
					wiFiDiagnosticData.localIpAddress = connectionInfo.getLocalAddress();
					// The mode is recorded with each sample so the UI thread can pick the matching
					// view set.
					wiFiDiagnosticData.directMode = configuration.isDirectMode();

					RemoteWiFiInfo remoteWiFiInfo = DeviceManager.getRemoteDevice().getCommandHelper()
							.getRemoteWifiInfo();
					wiFiDiagnosticData.deviceSignal = remoteWiFiInfo.rssi;
					wiFiDiagnosticData.channel = remoteWiFiInfo.channel;
					// publishProgress hands the sample to onProgressUpdate on the UI thread.
					publishProgress(new WiFiDiagnosticData[] { wiFiDiagnosticData });

					Thread.sleep(10000);
				} catch (Exception e) {

				}
			}

			return null;
		}
	}

	/**
	 * Classe AsyncTask. Questa classe è un task di recupero informazioni di
	 * versione firmware e informazioni hardware dal dispositivo remoto.
	 * 
	 */
	private class GetFirmwareInfoTask extends AsyncTask<Void, FirmwareDiagnosticData, Void> {

		/**
		 * Filled once, from the first successful device and hardware query.
		 */
		private TextView textViewTopModuleFirmwareVersion;
		private TextView textViewBottomModuleFirmwareVersion;
		private TextView textViewHwVersion;
		private TextView textViewSerialNumber;
		private ProgressBar progressBarFirmware;
		private TextView textViewPowerReducerCompatibility;
		private TextView textViewRedCapCompatibility;
		private TextView textViewMicroType;
		private TextView textViewWiFiInfo;

		@Override
		protected void onPreExecute() {

			Thread.currentThread().setName("GetFirmwareInfoTask");
			progressBarFirmware = (ProgressBar) findViewById(R.id.progressBarFirmware);
			textViewTopModuleFirmwareVersion = (TextView) findViewById(R.id.textViewTopModuleFirmwareVersion);
			textViewBottomModuleFirmwareVersion = (TextView) findViewById(R.id.textViewBottomModuleFirmwareVersion);
			textViewHwVersion = (TextView) findViewById(R.id.textViewHwVersion);
			textViewSerialNumber = (TextView) findViewById(R.id.textViewSerialNumber);
			textViewMicroType = (TextView) findViewById(R.id.textViewMicroType);
			textViewPowerReducerCompatibility = (TextView) findViewById(R.id.textViewPowerReducerCompatibility);
			textViewRedCapCompatibility = (TextView) findViewById(R.id.textViewRedCapCompatibility);
			textViewWiFiInfo = (TextView) findViewById(R.id.textViewWiFiInfo);
		}

		@Override
		protected void onProgressUpdate(FirmwareDiagnosticData... values) {

			FirmwareDiagnosticData data = values[0];

			// Firmware versions, serial number and Wi-Fi info come from DeviceInfo. The rest comes
			// from HardwareInfo.
			textViewTopModuleFirmwareVersion.setText(data.getDeviceInfo().getTopModuleFirmwareVersion());
			textViewBottomModuleFirmwareVersion.setText(data.getDeviceInfo().getBottomModuleFirmwareVersion());
			textViewSerialNumber.setText(data.getDeviceInfo().getSerialNumber());
			textViewWiFiInfo.setText(data.getDeviceInfo().getWiFiInfo());
			textViewHwVersion.setText(data.getHardwareInfo().getHardwareMark());
			// An MC type of 0 shows "128". Any other value shows "256".
			textViewMicroType.setText(data.getHardwareInfo().getMCType() == 0 ? "128" : "256");
			progressBarFirmware.setVisibility(View.INVISIBLE);
			// Both compatibility flags are derived from the hardware mark by static checks in
			// HardwareInfo, and shown as a localized yes or no.
			textViewPowerReducerCompatibility
					.setText(HardwareInfo.isPowerReducerCompatible(data.getHardwareInfo().getHardwareMark()) ? getText(R.string.activity_dialog_yes)
							: getText(R.string.activity_dialog_no));
			boolean redCapCompatibility = HardwareInfo.isRedCapCompatible(data.getHardwareInfo().getHardwareMark());
			textViewRedCapCompatibility.setText(redCapCompatibility ? getText(R.string.activity_dialog_yes) : getText(R.string.activity_dialog_no));
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Fetches once. After the first successful publish, break ends the task. Until then, a
			// failure waits 5 seconds and retries, unless the task is cancelled.
			while (!isCancelled()) {
				try {

					// Both queries must succeed before anything is published. If either throws,
					// the whole pair is retried.
					DeviceInfo deviceInfo = DeviceManager.getRemoteDevice().getCommandHelper().getDeviceInfo();
					HardwareInfo hardwareInfo = DeviceManager.getRemoteDevice().getCommandHelper().getHardwareInfo();
					FirmwareDiagnosticData firmwareDiagnosticData = new FirmwareDiagnosticData(deviceInfo,
							hardwareInfo);
					publishProgress(new FirmwareDiagnosticData[] { firmwareDiagnosticData });
					break;
				} catch (Exception e) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
					}
				}

			}
			return null;
		}
	}

	/**
	 * Classe AsyncTask. Questa classe è un task di recupero informazioni di
	 * connessione al server dal dispositivo remoto.
	 * 
	 */
	private class GetServerConnectionInfoTask extends AsyncTask<Void, ServerDiagnosticData, Void> {

		/**
		 * Refreshed every minute while the screen is open.
		 */
		private TextView textViewServerInit;
		private TextView textViewConnectionErrorCount;
		private TextView textViewDNSErrorCount;
		private TextView textViewCheckPointErrorCount;
		private ProgressBar progressBarServer;
		private TextView textViewServerLastAttempt;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBarServer = (ProgressBar) findViewById(R.id.progressBarServer);
			textViewConnectionErrorCount = (TextView) findViewById(R.id.textViewConnectionErrorCount);
			textViewDNSErrorCount = (TextView) findViewById(R.id.textViewDNSErrorCount);
			textViewCheckPointErrorCount = (TextView) findViewById(R.id.textViewCheckPointErrorCount);
			textViewServerInit = (TextView) findViewById(R.id.textViewCloudInit);
			textViewServerLastAttempt = (TextView) findViewById(R.id.textViewCloudLastAttemp);

		}

		@Override
		protected void onProgressUpdate(ServerDiagnosticData... values) {
			super.onProgressUpdate(values);
			ServerDiagnosticData data = values[0];

			// Dates are shown as day/month/year followed by hour.minute with a dot separator.
			// Locale.US keeps the digits in Western form whatever the device locale is.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH.mm", Locale.US);
			textViewServerInit
					.setText(data.connectionInitialized ? getText(R.string.activity_dialog_yes)
							: getText(R.string.activity_dialog_no));
			textViewConnectionErrorCount.setText(String.valueOf(data.connectionErrorCount));
			textViewDNSErrorCount.setText(String.valueOf(data.dnsErrorCount));
			textViewCheckPointErrorCount.setText(String.valueOf(data.checkPointErrorCount));
			// A null attempt date shows "--" instead of making the formatter throw.
			if (data.lastConnectionAttemp == null) {
				textViewServerLastAttempt.setText("--");
			} else {
				textViewServerLastAttempt.setText(simpleDateFormat.format(data.lastConnectionAttemp));
			}
			progressBarServer.setVisibility(View.INVISIBLE);

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Polls every 60 seconds after a success and every 5 seconds after a failure, until
			// cancelled.
			while (!isCancelled()) {

				try {

					// The device's reply is copied field by field into a fresh object for the UI
					// thread.
					ServerDiagnosticData serverDiagnosticData = new ServerDiagnosticData();
					ServerConnectionInfo serverConnectionInfo;
					serverConnectionInfo = DeviceManager.getRemoteDevice().getCommandHelper().getServerConnectionInfo();
					serverDiagnosticData.connectionInitialized = serverConnectionInfo.connectionInitialized;
					serverDiagnosticData.lastConnectionAttemp = serverConnectionInfo.lastConnectionAttemp;
					serverDiagnosticData.checkPointErrorCount = serverConnectionInfo.checkPointErrorCount;
					serverDiagnosticData.dnsErrorCount = serverConnectionInfo.dnsErrorCount;
					serverDiagnosticData.connectionErrorCount = serverConnectionInfo.connectionErrorCount;
					publishProgress(new ServerDiagnosticData[] { serverDiagnosticData });
					// A separate try keeps an interrupt during the long wait from reaching the
					// outer failure path. It is swallowed, and the loop re-checks isCancelled().
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}

				} catch (Exception e1) {

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}

			}
			return null;
		}
	}

	/**
	 * Shows the timestamps of the oldest and newest historical samples stored on the device,
	 * refreshed every five minutes.
	 */
	private class GetEliosDataInfoTask extends AsyncTask<Void, EliosDiagnosticData, Void> {
		private ProgressBar progressBarData;
		private TextView textViewNewerSampleDate;
		private TextView textViewOlderSampleDate;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBarData = (ProgressBar) findViewById(R.id.progressBarData);
			textViewOlderSampleDate = (TextView) findViewById(R.id.textViewOlderSampleDate);
			textViewNewerSampleDate = (TextView) findViewById(R.id.textViewNewerSampleDate);

		}

		@Override
		protected void onProgressUpdate(EliosDiagnosticData... values) {
			super.onProgressUpdate(values);
			EliosDiagnosticData data = values[0];
			// The spinner is hidden before formatting, so it goes away even if formatting throws.
			progressBarData.setVisibility(View.INVISIBLE);
			// Any formatting exception is swallowed, leaving the previous date texts as they were.
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH.mm", Locale.US);
				textViewOlderSampleDate.setText(simpleDateFormat.format(data.olderSampleDate));
				textViewNewerSampleDate.setText(simpleDateFormat.format(data.newerSampleDate));
			} catch (Exception e) {

			}

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			while (!isCancelled()) {
				try {
					EliosDiagnosticData eliosDiagnosticData = new EliosDiagnosticData();

					RawDataItem oldestRawDataItem = DeviceManager.getRemoteDevice().getCommandHelper()
							.getOldestHistoricalDataItem();
					// A null item counts as a failure: the thrown exception sends control to the
					// 5-second retry below.
					if (oldestRawDataItem == null)
						throw new Exception("Device info error");
					eliosDiagnosticData.olderSampleDate = new Date();
					// dateTimeLong is used as epoch milliseconds by Date.setTime.
					eliosDiagnosticData.olderSampleDate.setTime(oldestRawDataItem.dateTimeLong);
					RawDataItem newestRawDataItem = DeviceManager.getRemoteDevice().getCommandHelper()
							.getNewestHistoricalDataItem();
					if (newestRawDataItem == null)
						throw new Exception("Device info error");
					eliosDiagnosticData.newerSampleDate = new Date();
					eliosDiagnosticData.newerSampleDate.setTime(newestRawDataItem.dateTimeLong);
					publishProgress(new EliosDiagnosticData[] { eliosDiagnosticData });
					try {
						// Waits 300000 ms (five minutes) between successful reads.
						Thread.sleep(60000 * 5);
					} catch (InterruptedException e) {
					}

				} catch (Exception e1) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
			}
			return null;
		}
	}

	/**
	 * Fetches the raw device log once and returns it reformatted for display.
	 */
	private class GetDeviceLogTask extends AsyncTask<Void, Void, String> {

		private ProgressBar progressBarDeviceLog;
		private TextView textViewDeviceLog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBarDeviceLog = (ProgressBar) findViewById(R.id.progressBarDeviceLog);
			textViewDeviceLog = (TextView) findViewById(R.id.textViewDeviceLog);

		}

		@Override
		protected String doInBackground(Void... params) {
			// Retries every second until a log is read or the task is cancelled. If
			// getRawDeviceLog returns null, the replace call throws, so that case also leads to a
			// retry.
			String log = null;
			do {
				try {
					log = DeviceManager.getRemoteDevice().getCommandHelper().getRawDeviceLog();
					// Turns key=value pairs separated by ';' into one padded pair per line. For
					// example, "a=1;b=2" becomes "a = 1", a newline, then "b = 2".
					log = log.replace(";", "\n");
					log = log.replace("=", " = ");

				} catch (Exception e) {
					// Reset to null so that the loop condition keeps retrying after a failure.
					log = null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
				}
			} while (log == null && isCancelled() == false);

			// Returns null only when the loop ended by cancellation. In that case AsyncTask calls
			// onCancelled instead of onPostExecute.
			return log;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread once with the final log, replacing the spinner with the text.
			progressBarDeviceLog.setVisibility(View.INVISIBLE);
			textViewDeviceLog.setText(result);
		}

	}

}
