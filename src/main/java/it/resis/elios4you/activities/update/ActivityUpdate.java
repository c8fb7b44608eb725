/*
 * Two jobs share one screen. onCreate builds currentSignature from the build's version name, and
 * both application tasks send it to the update service: the check task compares the service's
 * answer with it and, if the user agrees, chains into the download task. The firmware task does
 * not use the signature; it reads the device's hardware and module versions over the command
 * helper, picks the asset files to send and pauses the data collectors during the transfer. Every
 * task disables both buttons on start and enables them again when it finishes.
 */
package it.resis.elios4you.activities.update;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.resis.elios4you.BuildConfig;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.DeviceInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.Firmware;
import it.resis.elios4you.framework.remotedevice.elios4you.FirmwareAssetUpdateResult;
import it.resis.elios4you.framework.remotedevice.elios4you.FirmwareFile;
import it.resis.elios4you.framework.remotedevice.elios4you.FirmwareModule;
import it.resis.elios4you.framework.remotedevice.elios4you.FirmwareUpdateException;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.versioning.PackageSignature;
import it.resis.elios4you.framework.versioning.VersionSignature;
import it.resis.elios4you.framework.webservices.updateservice.UpdateCheckResponse;
import it.resis.elios4you.framework.webservices.updateservice.UpdateService;
import it.resis.elios4you.framework.webservices.updateservice.UpdateServiceResult;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Update screen: checks the update service for a newer application package and offers to install
 * it, and sends the firmware held in the assets to the device when the installed one is older.
 * Started with the extra AUTO_EXECUTE = "APP_INTERNET_UPDATE" or "FIRMWARE_INCAPSULATED_UPDATE",
 * the matching job runs at once.
 */
public class ActivityUpdate extends BaseActivity
{
	/**
	 * Used only as the tag of the LogBridge debug messages.
	 */
	private static final String TAG = "ActivityUpdate";

	/**
	 * Name of the application package on the update service; the signature sent is
	 * NAME.major.minor.build.
	 */
	public static final String APPLICATION_PACKAGE_NAME = "SOLARAPP";

	/**
	 * Values of the "AUTO_EXECUTE" extra read in onCreate; no extra or any other value leaves the
	 * screen waiting for a click.
	 */
	public static final String AUTO_EXECUTE_APP_INTERNET_UPDATE = "APP_INTERNET_UPDATE";
	public static final String AUTO_EXECUTE_FIRMWARE_INCAPSULATED_UPDATE = "FIRMWARE_INCAPSULATED_UPDATE";

	private TextView textViewAppVersion;
	private TextView textViewAppStatus;
	private TextView textViewFirmwareStatus;
	private ProgressBar progressBarFirmware;
	private Button buttonCheckAppUpdate;
	private Button buttonFirmwareUpdate;

	/**
	 * Set once in onCreate, before any task can start, and read by both application tasks.
	 */
	private PackageSignature currentSignature;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		setStatusBarTitle(getText(R.string.scr_update_title));

		textViewAppVersion = (TextView)findViewById(R.id.textViewAppVersion);
		textViewAppStatus = (TextView)findViewById(R.id.textViewAppStatus);
		textViewFirmwareStatus = (TextView)findViewById(R.id.textViewFirmwareStatus);
		progressBarFirmware = (ProgressBar)findViewById(R.id.progressBarFirmware);
		buttonCheckAppUpdate = (Button)findViewById(R.id.buttonCheckAppUpdate);
		buttonFirmwareUpdate = (Button)findViewById(R.id.buttonFirmwareUpdate);

		// The running version is taken from the version name's first three parts, e.g.
		// "3.0.4.4878" gives SOLARAPP.3.0.4.
		String[] versionParts = BuildConfig.VERSION_NAME.split("\\.");
		// A version name with fewer than three dot-separated parts makes the indexing below throw;
		// this is turned into an IllegalStateException, so the screen does not open with a partial
		// version.
		try
		{
			currentSignature = new PackageSignature(APPLICATION_PACKAGE_NAME + "." + versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Invalid version name " + BuildConfig.VERSION_NAME, e);
		}
		textViewAppVersion.setText(getString(R.string.scr_update_app_current_version, currentSignature.toString()));

		// The job starts before the screen is first drawn; the click handlers ignore their View,
		// so null is passed.
		String autoExecute = getIntent().getStringExtra("AUTO_EXECUTE");
		if (AUTO_EXECUTE_APP_INTERNET_UPDATE.equals(autoExecute))
			clickCheckAppUpdate(null);
		else if (AUTO_EXECUTE_FIRMWARE_INCAPSULATED_UPDATE.equals(autoExecute))
			clickFirmwareUpdate(null);
	}

	/**
	 * Each click starts a fresh task; onPreExecute runs at once on the UI thread and disables the
	 * buttons, so a second click cannot start a parallel task.
	 */
	public void clickCheckAppUpdate(View v)
	{
		new CheckApplicationUpdateTask().execute();
	}

	public void clickFirmwareUpdate(View v)
	{
		new FirmwareUpdateTask().execute();
	}

	public void clickBack(View v)
	{
		finish();
	}

	/**
	 * Both buttons change together, so a task started from a button can only begin when no other
	 * task started this way is running.
	 */
	private void setButtonsEnabled(boolean enabled)
	{
		buttonCheckAppUpdate.setEnabled(enabled);
		buttonFirmwareUpdate.setEnabled(enabled);
	}

	/**
	 * Asks the update service whether a package newer than the running one exists, and offers it.
	 */
	private class CheckApplicationUpdateTask extends AsyncTask<Void, Void, UpdateCheckResponse>
	{
		@Override
		protected void onPreExecute()
		{
			setButtonsEnabled(false);
			textViewAppStatus.setText(getText(R.string.scr_update_app_checking));
		}

		@Override
		protected UpdateCheckResponse doInBackground(Void... params)
		{
			// Null when the service cannot be reached or answers badly.
			return new UpdateService(ActivityUpdate.this).updateAvailable(currentSignature.toString(true));
		}

		@Override
		protected void onPostExecute(UpdateCheckResponse response)
		{
			// Enabled before the response is examined, so every return below leaves the buttons
			// usable.
			setButtonsEnabled(true);

			if (response == null)
			{
				textViewAppStatus.setText(getText(R.string.scr_update_app_check_failed));
				return;
			}

			// newSignature stays null when the service reports no update or sends a signature that
			// cannot be parsed; both cases end as "not needed".
			PackageSignature newSignature = null;
			if (response.isNeedUpdate())
			{
				try
				{
					newSignature = new PackageSignature(response.getNewVersionSignature());
				}
				catch (Exception e)
				{
					LogBridge.d(TAG, "Invalid package signature " + response.getNewVersionSignature());
				}
			}

			// An offered version is shown only if IsGreaterThan reports it above the running one;
			// for example, an answer of SOLARAPP.3.0.4 while running SOLARAPP.3.0.4 reports no
			// update.
			if (newSignature == null || !newSignature.IsGreaterThan(currentSignature))
			{
				textViewAppStatus.setText(getText(R.string.scr_update_app_not_needed));
				return;
			}

			String message = getString(R.string.scr_update_app_available, newSignature.toString());
			textViewAppStatus.setText(message);

			// Yes starts the download; No only closes the dialog and leaves the status text naming
			// the available version.
			new AlertDialog.Builder(ActivityUpdate.this)
					.setTitle(getText(R.string.scr_dialog_title))
					.setMessage(message)
					.setPositiveButton(getText(R.string.scr_dialog_yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							new PerformApplicationUpdateTask().execute();
						}
					})
					.setNegativeButton(getText(R.string.scr_dialog_no), null)
					.show();
		}
	}

	/**
	 * Downloads the newer package into the application folder and hands it to the package
	 * installer.
	 */
	private class PerformApplicationUpdateTask extends AsyncTask<Void, Void, UpdateServiceResult>
	{
		@Override
		protected void onPreExecute()
		{
			setButtonsEnabled(false);
			textViewAppStatus.setText(getText(R.string.scr_update_app_downloading));
		}

		@Override
		protected UpdateServiceResult doInBackground(Void... params)
		{
			// The package is written into the application storage folder before it is handed to
			// the installer.
			return new UpdateService(ActivityUpdate.this).performApplicationUpdate(currentSignature.toString(true), Elios4youApplication.getApplicationStorageFolder());
		}

		@Override
		protected void onPostExecute(UpdateServiceResult result)
		{
			setButtonsEnabled(true);

			// OK shows the installing text, UPDATE_NOT_NEED the same text as the check, and every
			// other result the failure text.
			switch (result)
			{
			case OK:
				textViewAppStatus.setText(getText(R.string.scr_update_app_installing));
				break;
			case UPDATE_NOT_NEED:
				textViewAppStatus.setText(getText(R.string.scr_update_app_not_needed));
				break;
			default:
				textViewAppStatus.setText(getText(R.string.scr_update_app_failed));
				break;
			}
		}
	}

	/**
	 * Sends to the device each firmware module whose asset version is newer than the installed
	 * one, as listed in the relations asset for the device's hardware mark. Progress values are
	 * the module being sent and the number of modules to send.
	 */
	private class FirmwareUpdateTask extends AsyncTask<Void, Integer, FirmwareAssetUpdateResult>
	{
		/**
		 * Filled in doInBackground before the first publishProgress; onProgressUpdate reads it on
		 * the UI thread to name the module being sent.
		 */
		private List<FirmwareFile> filesToSend = new ArrayList<FirmwareFile>();

		@Override
		protected void onPreExecute()
		{
			setButtonsEnabled(false);
			progressBarFirmware.setProgress(0);
			progressBarFirmware.setVisibility(View.VISIBLE);
			textViewFirmwareStatus.setText(getText(R.string.scr_update_firmware_checking));
		}

		@Override
		protected FirmwareAssetUpdateResult doInBackground(Void... params)
		{
			// One command helper serves both the information requests and the firmware transfer.
			CommandHelper commandHelper = DeviceManager.getRemoteDevice().getCommandHelper();
			HashMap<String, FirmwareFile> relations;
			DeviceInfo deviceInfo;

			// A ConnectException becomes GENERIC_FAILURE and a FirmwareUpdateException becomes
			// FILE_NOT_FOUND, before anything is sent to the device.
			try
			{
				HardwareInfo hardwareInfo = commandHelper.getHardwareInfo();
				deviceInfo = commandHelper.getDeviceInfo();
				relations = Firmware.getFirmwareUpdateAssetFiles(ActivityUpdate.this, hardwareInfo.getHardwareMark(), new String[] { FirmwareModule.TOP.name(), FirmwareModule.BOTTOM.name() });
			}
			catch (ConnectException e)
			{
				return FirmwareAssetUpdateResult.GENERIC_FAILURE;
			}
			catch (FirmwareUpdateException e)
			{
				return FirmwareAssetUpdateResult.FILE_NOT_FOUND;
			}

			// A null map means the hardware mark has no entry in the relations asset.
			if (relations == null)
				return FirmwareAssetUpdateResult.UNKNOWN_HARDWARE;

			// An installed version that cannot be read counts as older than the asset.
			for (FirmwareModule module : FirmwareModule.values())
			{
				// Modules are looked up by enum name, the same names passed in the request above.
				FirmwareFile file = relations.get(module.name());
				VersionSignature installed = (module == FirmwareModule.TOP) ? deviceInfo.getTopModuleVersionSignature() : deviceInfo.getBottomModuleFirmwareVersionSignature();
				if (installed == null || installed.IsLessThan(file.getVersionSignature()))
					filesToSend.add(file);
			}

			if (filesToSend.isEmpty())
				return FirmwareAssetUpdateResult.NOT_NEEDED;

			// The data collectors are stopped so that no other command reaches the device during
			// the transfer.
			DeviceManager.getRemoteDevice().disableDataCollectors();
			// The finally block enables the collectors again on every way out of the loop,
			// including the early FILE_NOT_FOUND and GENERIC_FAILURE returns.
			try
			{
				for (int i = 0; i < filesToSend.size(); i++)
				{
					FirmwareFile file = filesToSend.get(i);
					// Reported before each send; with two modules the bar shows 0 of 2, then 1 of
					// 2, and 2 of 2 after the loop.
					publishProgress(i, filesToSend.size());

					byte[] content;
					try
					{
						content = file.getContent(ActivityUpdate.this);
					}
					catch (IOException e)
					{
						return FirmwareAssetUpdateResult.FILE_NOT_FOUND;
					}

					LogBridge.d(TAG, "Sending firmware " + file.toString());
					// The module code comes from the enum entry named by the file; a false answer
					// stops the loop, so the remaining modules are not sent.
					if (!commandHelper.loadFirmware(content, FirmwareModule.valueOf(file.getModuleName()).getCode()))
						return FirmwareAssetUpdateResult.GENERIC_FAILURE;
				}
			}
			finally
			{
				DeviceManager.getRemoteDevice().enableDataCollectors();
			}

			// The last report fills the bar; its index equals the count, so onProgressUpdate
			// leaves the status text alone.
			publishProgress(filesToSend.size(), filesToSend.size());
			return FirmwareAssetUpdateResult.SUCCESS;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			progressBarFirmware.setMax(values[1]);
			progressBarFirmware.setProgress(values[0]);
			// Skips the final report, whose index would be one past the end of filesToSend.
			if (values[0] < values[1])
			{
				FirmwareFile file = filesToSend.get(values[0]);
				// The position is shown one-based; index 0 of 2 reads as module 1 of 2.
				textViewFirmwareStatus.setText(getString(R.string.scr_update_firmware_sending, file.getModuleName(), file.getVersionSignature().toString(), values[0] + 1, values[1]));
			}
		}

		@Override
		protected void onPostExecute(FirmwareAssetUpdateResult result)
		{
			setButtonsEnabled(true);
			progressBarFirmware.setVisibility(View.GONE);

			int message;
			// Each result maps to one string, used both for the status line and the dialog;
			// GENERIC_FAILURE and any other value fall to the failure text.
			switch (result)
			{
			case SUCCESS:
				message = R.string.scr_update_firmware_success;
				break;
			case NOT_NEEDED:
				message = R.string.scr_update_firmware_not_needed;
				break;
			case UNKNOWN_HARDWARE:
				message = R.string.scr_update_firmware_unknown_hardware;
				break;
			case FILE_NOT_FOUND:
				message = R.string.scr_update_firmware_file_not_found;
				break;
			default:
				message = R.string.scr_update_firmware_failed;
				break;
			}
			textViewFirmwareStatus.setText(getText(message));

			new AlertDialog.Builder(ActivityUpdate.this)
					.setTitle(getText(R.string.scr_dialog_title))
					.setMessage(getText(message))
					.setPositiveButton(getText(R.string.scr_dialog_ok), null)
					.show();
		}
	}
}
