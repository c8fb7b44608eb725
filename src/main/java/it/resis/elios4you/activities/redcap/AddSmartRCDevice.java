/*
 * Binds a new radio device through the remote device by exchanging text commands and parsing the
 * CRLF-separated replies. The bind button starts DeviceBindTask. It waits for any running binding
 * to end, starts a new one, then polls the @DAT reply until a device line appears, binding stops
 * or two minutes pass. The outcome becomes a BindResult shown in a dialog. A found TA device is
 * handed off to AddTADevice with its mode and slot id instead. Every command goes through
 * executeCommandExtended, which retries for up to ten seconds.
 */
package it.resis.elios4you.activities.redcap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youDevice;

import java.util.Locale;

public class AddSmartRCDevice extends BaseActivity
{
	/**
	 * Outcome of one binding attempt; the FOUND_* values come from the type field of the LSDBR
	 * line.
	 */
	private enum BindResult
	{
		GENERIC_ERROR,
		INITIALIZATION_ERROR,
		NO_DEVICE_FOUND,
		LSDBR_ERROR,
		FOUND_PLUG,
		FOUND_TA,
		FOUND_POWER_REDUCER_HA,
		FOUND_REPEATER,
		FOUND_UNKNOWN,
		CANNOT_START_BINDING_PROCESS,
		APPLICATION_TIMEOUT, 
		FOUND_REMOTE_RELAY,
	}

	/**
	 * Task started by the last button press; onDestroy cancels it, so AsyncTask calls onCancelled
	 * instead of onPostExecute.
	 */
	private DeviceBindTask deviceBindTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);

		findViewById(R.id.btBind).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deviceBindTask = new DeviceBindTask();
				deviceBindTask.execute();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (deviceBindTask != null)
			deviceBindTask.cancel(true);
	}

	/**
	 * Counts lines containing ";DEVHA" whose third semicolon-separated field is 4, the TA type
	 * code used in doInBackground; e.g. "x;DEVHA;4" counts. A non-numeric field throws
	 * NumberFormatException.
	 */
	private int getTAPosition(String dat)
	{
		int counter = 0;

		String[] lines = dat.split("\\r\\n");

		for (String line : lines)
		{
			if (line.contains(";DEVHA"))
			{
				String[] devData = line.split(";");
				if (Integer.valueOf(devData[2]) == 4)
					counter++;
			}
		}

		return counter;
	}

	/**
	 * The first line carrying ";DBR;0" or ";DBR;1" decides; a reply with neither counts as not
	 * active.
	 */
	private boolean isBindingActive(String dat)
	{
		String[] lines = dat.split("\\r\\n");

		// The first line reporting the binding state decides
		for (String line : lines)
		{
			if (line.contains(";DBR;0"))
			{
				return false;
			}

			else if (line.contains(";DBR;1"))
			{
				return true;
			}
		}

		return false;
	}

	private boolean isBindingActive(Elios4youDevice device) throws CommandException
	{
		// Fetches a fresh @DAT reply with retries and applies the text-based check to it.
		String dat = executeCommandExtended(device, "@DAT");
		return isBindingActive(dat);
	}

	/**
	 * Returns the first line containing ";LSDBR", or null when the reply has none.
	 */
	private String findDevice(String dat) throws CommandException
	{
		String[] lines = dat.split("\\r\\n");

		for (String line : lines)
		{
			if (line.contains(";LSDBR"))
				return line;
		}

		return null;
	}

	/**
	 * Returns true or throws; the caller confirms that binding really started by polling
	 * isBindingActive.
	 */
	private boolean startBinding(Elios4youDevice device) throws CommandException
	{
		String res = executeCommandExtended(device, "@PLG DBR");
		if (res == null)
			throw new CommandException("command result is null");

		return true;
	}

	/**
	 * Returns the number following "PAR TAM" on the first matching reply line, e.g. "PAR TAM 2"
	 * gives 2, or -1 when no line matches.
	 */
	protected int getTAMParameter(Elios4youDevice pDevice) throws CommandException, NumberFormatException
	{
		String lCommandResult = executeCommandExtended(pDevice, "@PAR TAM");

		String[] splitResult = lCommandResult.split("\\r\\n");

		for (String str : splitResult)
			if (str.contains("PAR TAM"))
				return Integer.valueOf(str.replace("PAR TAM", "").trim());

		return -1;
	}

	/**
	 * Repeats the command until it returns non-null or ten seconds have passed since the first
	 * try. Failures are only printed and there is no pause between attempts. The last attempt may
	 * start just before the limit, and if it still returns null the exception reports the attempt
	 * count.
	 */
	protected String executeCommandExtended(Elios4youDevice pDevice, String pCommand) throws CommandException
	{
		long firstTry = System.currentTimeMillis();
		int retries = 0;
		String result = null;

		do
		{
			retries++;

			try
			{
				result = pDevice.executeCommand(pCommand);
			}

			catch (CommandException e)
			{
				e.printStackTrace();
			}
		}

		while (result == null && (System.currentTimeMillis() - firstTry < (10 * 1000)));

		if (result == null)
			throw new CommandException(String.format(Locale.US,
				"Remote command failed after %d attempts", retries));

		return result;
	}

	public void clickBack(View pView)
	{
		finish();
	}

	private class DeviceBindTask extends AsyncTask<Void, String, BindResult>
	{
		private final static String TAG_BIND = "DVC_BIND";

		private ProgressDialog progressDialog;
		/**
		 * Exception text appended to the GENERIC_ERROR dialog message.
		 */
		private String message = "";
		private int TAPosition;
		/**
		 * TAMode and TASlotId are set only in the TA case and passed to AddTADevice as extras.
		 */
		private int TAMode;
		private int TASlotId;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(getActivityThis());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.add_device_initializing));
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			// Runs on the UI thread; replaces the wait text, here with the press-button prompt.
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected BindResult doInBackground(Void... params)
		{
			long firstTry = 0;

			try
			{
				Elios4youDevice device = DeviceManager.getRemoteDevice();

				// Wait until the system is ready to accept a binding request
				boolean bindingAllowed = !isBindingActive(device);

				firstTry = System.currentTimeMillis();
				while (!bindingAllowed && (System.currentTimeMillis() - firstTry < (60 * 1000 + 10 * 1000)))
				{
					Thread.sleep(5 * 1000);
					bindingAllowed = !isBindingActive(device);

					Log.d(TAG_BIND, "BINDING_ALLOWED: " + String.valueOf(bindingAllowed));
				}

				if (!bindingAllowed)
					return BindResult.INITIALIZATION_ERROR;

				// Start binding
				boolean binding = isBindingActive(device);

				// Phase 2: for up to 50 s, each pass sends @PLG DBR, waits 1 s, checks, and waits
				// another 1 s, so a pass takes about 2 s plus command time.
				firstTry = System.currentTimeMillis();
				while (!binding && (System.currentTimeMillis() - firstTry < (45 * 1000 + 5 * 1000)))
				{
					startBinding(device);
					Thread.sleep(1 * 1000);
					binding = isBindingActive(device);

					Log.d(TAG_BIND, "BINDING_ACTIVE: " + String.valueOf(binding));
					Thread.sleep(1 * 1000);
				}

				// Checked again because the loop can also end on its time limit.
				if (!isBindingActive(device))
					return BindResult.CANNOT_START_BINDING_PROCESS;

				publishProgress(getString(R.string.rc_add_device_press_button));

				// Wait until a device is found or timeout
				boolean deviceFound = false;
				boolean lsdbrError = false;
				boolean timeout = false;
				String dat, deviceInfo;

				// Phase 3: polling stops when the reply no longer shows binding active, a
				// non-error LSDBR line appears, or two minutes pass. The 500 ms pause applies only
				// when no LSDBR line is present, so an ERR line is polled again at once.
				firstTry = System.currentTimeMillis();

				do
				{
					dat = executeCommandExtended(device, "@DAT");

					deviceInfo = findDevice(dat);
					Log.d(TAG_BIND, "DEVICE_INFO:" + deviceInfo);

					if (deviceInfo != null)
					{
						lsdbrError = deviceInfo.contains(";LSDBR;ERR");
						deviceFound = !deviceInfo.contains(";LSDBR;ERR");
					}

					else
						Thread.sleep(500);

					timeout = (System.currentTimeMillis() - firstTry) > (2 * 60 * 1000);
				}
				while (isBindingActive(dat) && !deviceFound && !timeout);

				Log.d(TAG_BIND, "DEVICE_FOUND: " + String.valueOf(deviceFound));

				// Timeout is tested first, so a device found on the same pass that crosses two
				// minutes still reports APPLICATION_TIMEOUT.
				if (timeout)
					return BindResult.APPLICATION_TIMEOUT;

				if (deviceFound)
				{
					// Parse device type
					String[] deviceInfoArray = deviceInfo.split(";");

					// Example: a line "x;LSDBR3;4" gives slot id 3 from field 1 and type 4 from
					// field 2, which is the TA case.
					TASlotId = Integer.parseInt(deviceInfoArray[1].replace("LSDBR", ""));

					switch (Integer.parseInt(deviceInfoArray[2]))
					{
						case 1:
							return BindResult.FOUND_PLUG;

						case 2:
							return BindResult.FOUND_POWER_REDUCER_HA;

						case 3:
							return BindResult.FOUND_REPEATER;

						case 4:
							// In case of TA, calculates its position
							TAPosition = getTAPosition(dat);
							// Before the hand-off, reads the TAM parameter, waits 5 s and forces
							// the "status" collector to refresh.
							TAMode = getTAMParameter(device);
							Thread.sleep(5000);
							DeviceManager.getRemoteDevice().getDataCollector("status").forceUpdate();
							return BindResult.FOUND_TA;

						case 5:
							return BindResult.FOUND_REMOTE_RELAY;

						default:
							return BindResult.FOUND_UNKNOWN;
					}
				}

				else if (lsdbrError)
					return BindResult.LSDBR_ERROR;

				else
					return BindResult.NO_DEVICE_FOUND;
			}

			catch (Exception e)
			{
				e.printStackTrace();
				message = e.getMessage();
				return BindResult.GENERIC_ERROR;
			}
		}

		@Override
		protected void onPostExecute(BindResult result)
		{
			progressDialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivityThis())
				.setPositiveButton(R.string.activity_dialog_ok, null);

			switch (result)
			{
				case APPLICATION_TIMEOUT:
					builder.setMessage(R.string.add_device_application_timeout);
					break;

				case INITIALIZATION_ERROR:
					builder.setMessage(R.string.add_device_init_error);
					break;

				case GENERIC_ERROR:
					builder.setMessage(getString(R.string.add_device_generic_error) + message);
					break;

				// An LSDBR error line is reported to the user the same way as no device found.
				case LSDBR_ERROR:
				case NO_DEVICE_FOUND:
					builder.setMessage(R.string.add_device_not_found);
					break;

				case FOUND_PLUG:
					builder.setMessage(R.string.add_device_smartplug);
					break;

				case FOUND_TA:
					// No dialog in this case: the TA flow moves to AddTADevice and this screen
					// closes.
					Intent intent = new Intent(AddSmartRCDevice.this, AddTADevice.class);
					intent.putExtra("ta_mode", TAMode);
					intent.putExtra("ta_slot_id", TASlotId);
					startActivity(intent);
					finish();
					return;

				case FOUND_POWER_REDUCER_HA:
					builder.setMessage(R.string.add_device_power_reducer);
					break;

				case FOUND_REPEATER:
					builder.setMessage(R.string.add_device_repeater);
					break;

				case FOUND_REMOTE_RELAY:
					builder.setMessage(R.string.add_device_remote_relay);
					break;

				case FOUND_UNKNOWN:
					builder.setMessage(R.string.add_device_not_recognized);
					break;

				case CANNOT_START_BINDING_PROCESS:
					builder.setMessage(R.string.add_device_binding_error);
					break;
			}

			builder.show();
		}
	};
}
