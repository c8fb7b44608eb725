/*
 * Lets the user choose the role of a current transformer in one slot and sends that choice to the
 * remote device. onCreate reads the slot id and "ta_mode" from the intent, shows two of the three
 * role buttons, maps each to a mode code, and hides any button whose type letter the status data
 * set already reports. The measure button sends code 3. Every click starts SetTAZParameterTask,
 * which blocks the screen with a progress dialog and sends "@PLG TAZ slot mode" through
 * executeCommandExtended, retrying for up to ten seconds. It then waits, forces a status refresh,
 * and either closes the activity or offers to resend the same configuration.
 */
package it.resis.elios4you.activities.redcap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youDevice;

import java.util.Locale;

public class AddTADevice extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_ta_device);

		final TextView btProduzione= findViewById(R.id.btProduzione);
		final TextView btScambio= findViewById(R.id.btScambio);
		final TextView btConsumo= findViewById(R.id.btConsumo);
		final TextView btMisura= findViewById(R.id.btMisura);

		Intent intent= getIntent();
		// Without a launching intent there is no slot to configure, so the activity closes at
		// once.
		if (intent == null)
		{
			finish();
			return;
		}

		// A missing slot extra falls back to slot 1.
		final int TASlotId= intent.getIntExtra("ta_slot_id", 1);

		// The same code means different buttons by mode. With ta_mode 1, Consumo sends 1 and
		// Scambio sends 2. With 2, Produzione sends 1 and Consumo sends 2. Any other value,
		// including a missing extra read as 0, makes Produzione send 1 and Scambio send 2.
		switch (intent.getIntExtra("ta_mode", 0))
		{
			case 1:
				btProduzione.setVisibility(View.GONE);
				btConsumo.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						new SetTAZParameterTask().execute(new TAConfiguration(TASlotId, 1));
					}
				});
				btScambio.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						new SetTAZParameterTask().execute(new TAConfiguration(TASlotId, 2));
					}
				});
				break;
			case 2:
				btScambio.setVisibility(View.GONE);
				btProduzione.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						new SetTAZParameterTask().execute(new TAConfiguration(TASlotId, 1));
					}
				});
				btConsumo.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						new SetTAZParameterTask().execute(new TAConfiguration(TASlotId, 2));
					}
				});
				break;

			default:
				btConsumo.setVisibility(View.GONE);
				btProduzione.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						new SetTAZParameterTask().execute(new TAConfiguration(TASlotId, 1));
					}
				});
				btScambio.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						new SetTAZParameterTask().execute(new TAConfiguration(TASlotId, 2));
					}
				});
				break;
		}

		// Hide the buttons for CT types already configured on the device
		DataSet dataSet= ((IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
		// Only the keys taz_1_type to taz_3_type are checked, and a missing key is skipped. A
		// letter other than P, A, C or S changes nothing. This loop runs after the switch, so a
		// button the switch wired can still end up hidden here.
		for (int i= 1; i <= 3; i++)
		{
			String label= String.format(Locale.US, "taz_%d_type", i);
			if (dataSet.contains(label))
			{
				switch (dataSet.getString(label))
				{
					case "P":
						btProduzione.setVisibility(View.GONE);
						break;
					case "A":
						btMisura.setVisibility(View.GONE);
						break;
					case "C":
						btConsumo.setVisibility(View.GONE);
						break;
					case "S":
						btScambio.setVisibility(View.GONE);
						break;
				}
			}
		}

		// Wired whatever the mode, so code 3 is always reachable unless a slot already reports
		// type "A".
		btMisura.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new SetTAZParameterTask().execute(new TAConfiguration(TASlotId, 3));
			}
		});
	}

	/**
	 * Repeats the command with no pause until a reply is non-null or ten seconds have passed since
	 * the first try. A CommandException counts as a null reply. The loop body always runs at least
	 * once. Example: if each attempt fails after 3 s, attempts end at 3, 6, 9 and 12 s, and the
	 * exception reports 4 attempts.
	 */
	protected String executeCommandExtended(Elios4youDevice device, String commandString) throws CommandException
	{
		long currentTime= System.currentTimeMillis();
		String commandReturn= null;
		int tries= 0;
		do
		{
			tries++;
			try
			{
				commandReturn = device.executeCommand(commandString);
			}
			catch (CommandException e)
			{
				e.printStackTrace();
			}
		} while (commandReturn == null && (System.currentTimeMillis() - currentTime) < 10000);
		if(commandReturn == null)
		{
			throw new CommandException(
					String.format(Locale.US, "Remote command failed after %d attempts", tries));
		}
		return commandReturn;
	}

	protected void setTAConfiguration(Elios4youDevice device, TAConfiguration config) throws CommandException
	{
		// For slot 2 and mode 3 this sends "@PLG TAZ 2 3". The reply text is discarded; only
		// getting one at all matters.
		executeCommandExtended(device, String.format(Locale.US, "@PLG TAZ %d %d", config.slot, config.mode));
	}

	public void clickBack(View view)
	{
		finish();
	}

	/**
	 * Pairs a slot with a mode code so one value can go to the task and be kept there for a retry.
	 */
	private class TAConfiguration
	{
		int slot;
		int mode;

		TAConfiguration(int slot, int mode)
		{
			this.slot= slot;
			this.mode= mode;
		}
	}

	private class SetTAZParameterTask extends AsyncTask<TAConfiguration, Void, Boolean>
	{
		private ProgressDialog progressDialog;
		/**
		 * Kept so the retry button can resend exactly the configuration that failed.
		 */
		private TAConfiguration taConfiguration;

		@Override protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(getActivityThis());
			// Not cancelable, so the buttons can't start a second command while this one runs.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.add_ta_saving_settings));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(TAConfiguration... config)
		{
			try
			{
				// Only the first argument is used, even if more are passed.
				taConfiguration = config[0];
				setTAConfiguration(DeviceManager.getRemoteDevice(), taConfiguration);
				// On success the task therefore lasts at least five seconds plus the command time
				// before the status is refreshed.
				Thread.sleep(5000);
				DeviceManager.getRemoteDevice().getDataCollector("status").forceUpdate();
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		@Override protected void onPostExecute(Boolean isSuccessful)
		{
			progressDialog.dismiss();
			if(isSuccessful)
			{
				new AlertDialog.Builder(getActivityThis())
						.setMessage(R.string.att_ta_ok)
						.setCancelable(false)
						.setPositiveButton(R.string.activity_dialog_ok, new DialogInterface.OnClickListener()
						{
							// After a successful save the activity closes; the dialog cannot be
							// dismissed any other way.
							public void onClick(DialogInterface dialog, int which) { finish(); }
						}).show();
			}
			else
			{
				new AlertDialog.Builder(getActivityThis())
						.setMessage(R.string.add_ta_ko_retry)
						.setCancelable(false)
						.setPositiveButton(R.string.activity_dialog_yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// A fresh task instance is needed because an AsyncTask can run
								// only once; choosing No just leaves this screen open.
								new SetTAZParameterTask().execute(taConfiguration);
							}
						})
						.setNegativeButton(R.string.activity_dialog_no, null)
						.show();
			}
		}
	}
}
