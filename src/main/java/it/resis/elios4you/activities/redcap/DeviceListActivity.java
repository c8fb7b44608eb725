/*
 * Lists the devices described in the "redcap_data" JSON of the status data set and lets the user
 * remove or edit them. A one-second CountDownTimer calls updateList and restarts itself while
 * updateEnabled is true; onResume starts this cycle and onPause stops it. updateList builds the
 * adapter on its first call and afterwards swaps in a fresh getDevices list. Delete asks for
 * confirmation and then runs DeleteDeviceTask, which removes the device by slot and polls the
 * status until the device count changes. Edit opens EditTADevice with the slot id and closes this
 * list.
 */
package it.resis.elios4you.activities.redcap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.devices.redcap.EnergyMeter;
import it.resis.elios4you.framework.devices.redcap.Plug;
import it.resis.elios4you.framework.devices.redcap.PowerReducer;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.devices.redcap.RedCapDevice;
import it.resis.elios4you.framework.devices.redcap.RemoteRelay;
import it.resis.elios4you.framework.devices.redcap.Repeater;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity
{
	private ProgressBar progressBar;
	private ListView listView;
	private DataSet dataSet;

	private CountDownTimer timer;
	private boolean updateEnabled= false;

	private DeviceListAdapter adapter;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redcap_device_list);

		listView= findViewById(R.id.deviceList);
		progressBar= findViewById(R.id.progressBar);

		IDataSetCollector collector= (IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status");
		// The data set reference is fetched once here; every later read in this class goes through
		// this same object.
		dataSet= collector.getDataSet();

		// Total time equals the interval, so onTick does no work and onFinish fires once per
		// second.
		timer= new CountDownTimer(1000, 1000)
		{
			@Override public void onTick(long millisUntilFinished) { }

			@Override public void onFinish()
			{
				updateList();
				// Restarting from onFinish makes the timer repeat. Clearing updateEnabled and
				// cancelling it in onPause ends the chain.
				if(updateEnabled) timer.start();
			}
		};
		updateEnabled= true;
	}

	protected void onResume()
	{
		super.onResume();
		updateEnabled= true;
		timer.start();
	}

	@Override protected void onPause()
	{
		super.onPause();
		updateEnabled= false;
		// Without the cancel, a pending onFinish could still refresh the list while the activity
		// is paused.
		timer.cancel();
	}

	public void clickCancel(View view)
	{
		finish();
	}

	@SuppressLint("StaticFieldLeak")
	private class DeleteDeviceTask extends AsyncTask<Integer, Void, Boolean>
	{
		private ArrayList<RedCapDevice> initList;
		private int id;
		private ProgressDialog progressDialog;

		@Override protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(DeviceListActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.activity_dialog_message_wait));
			progressDialog.show();
			progressBar.setVisibility(View.VISIBLE);
			// The snapshot is taken on the UI thread before removal, giving the background loop a
			// device count to compare against.
			initList= getDevices();
		}

		@Override
		protected Boolean doInBackground(Integer... ids)
		{
			// Stored so a failed attempt can be retried with the same slot id.
			id= ids[0];
			long startTime= System.currentTimeMillis();
			try
			{
				RedCap redCap= new RedCap(DeviceManager.getRemoteDevice());
				redCap.removeDevice(id);
				// Poll until the device list changes or the timeout expires
				do
				{
					Thread.sleep(2000);
					DeviceManager.getRemoteDevice().getDataCollector("status").forceUpdate();
				} while(getDevices().size() == initList.size() && System.currentTimeMillis() - startTime < 15000);
				// The extra wait and refresh happen after either exit from the loop, so success
				// takes at least seven seconds.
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
			if(isSuccessful)
			{
				// The list is refreshed before the dialog closes, and that also hides the progress
				// bar shown in onPreExecute.
				updateList();
				progressDialog.dismiss();
			}
			else
			{
				progressDialog.dismiss();
				AlertDialog.Builder b = new AlertDialog.Builder(DeviceListActivity.this);
				b.setCancelable(false);
				b.setMessage(getText(R.string.activity_operation_failed_retry));
				b.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface
						.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Retries with a new task for the same slot.
						new DeleteDeviceTask().execute(id);
					}
				});
				b.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Declining still refreshes the list, and that hides the progress bar the
						// failed task left visible.
						updateList();
					}
				});
				b.show();
			}
		}
	}

	/**
	 * Exceptions are only printed. The finally block always hides the progress bar, whether the
	 * adapter was built, updated or failed.
	 */
	private void updateList()
	{
		try
		{
			if (adapter == null)
			{
				adapter= new DeviceListAdapter(this, getDevices());
				adapter.setOnDeleteClickListener(new OnDeleteClickListener()
				{
					@Override public void OnDeleteClick(final int slotId)
					{
						new AlertDialog.Builder(DeviceListActivity.this)
								.setMessage(getText(R.string.redcap_remove_device_confirmation))
								.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										new DeleteDeviceTask().execute(slotId);
									}
								})
								.setNegativeButton(getText(R.string.activity_dialog_no), null)
								.show();
					}
				});
				adapter.setOnEditClickListener(new OnEditClickListener()
				{
					@Override public void OnEditClick(final int slotId)
					{
						Intent intent= new Intent(DeviceListActivity.this, EditTADevice.class);
						intent.putExtra("ta_slot_id", slotId);
						startActivity(intent);
						// The list closes when the editor opens, so it is not left behind the
						// editor.
						finish();
					}
				});
				listView.setAdapter(adapter);
			}
			else
			{
				adapter.update(getDevices());
				adapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Rows appear grouped in this order: plugs, remote relays, energy meters, power reducers,
	 * repeaters.
	 */
	private ArrayList<RedCapDevice> getDevices()
	{
		ArrayList<RedCapDevice> list= new ArrayList<>();
		list.addAll(getPlugs());
		list.addAll(getRemoteRelays());
		list.addAll(getEnergyMeters());
		list.addAll(getPowerReducers());
		list.addAll(getRepeater());
		return list;
	}

	/**
	 * Each getter reparses "redcap_data" on its own. A missing key, bad JSON or "enabled" set to
	 * false yields an empty list. An error partway through a loop keeps the items already added.
	 */
	private ArrayList<EnergyMeter> getEnergyMeters()
	{
		ArrayList<EnergyMeter> energyMeterList = new ArrayList<>();
		try
		{
			JSONObject redCapData= new JSONObject(dataSet.getString("redcap_data"));
			if(redCapData.getBoolean("enabled"))
			{
				for(int i = 0; i < redCapData.getJSONArray("energy_meters").length(); i++)
				{
					JSONObject energyMeter= redCapData.getJSONArray("energy_meters").getJSONObject(i);
					energyMeterList.add(new EnergyMeter(energyMeter));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return energyMeterList;
	}

	private ArrayList<PowerReducer> getPowerReducers()
	{
		ArrayList<PowerReducer> powerReducerList = new ArrayList<>();
		try
		{
			JSONObject redCapData= new JSONObject(dataSet.getString("redcap_data"));
			if(redCapData.getBoolean("enabled"))
			{
				// The array is looked up again on each pass; a missing "power_reducers" key makes
				// this list empty.
				for(int i = 0; i < redCapData.getJSONArray("power_reducers").length(); i++)
				{
					JSONObject powerReducer= redCapData.getJSONArray("power_reducers").getJSONObject(i);
					powerReducerList.add(new PowerReducer(powerReducer));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return powerReducerList;
	}

	private ArrayList<Repeater> getRepeater()
	{
		ArrayList<Repeater> repeaterList= new ArrayList<>();
		try
		{
			JSONObject redCapData= new JSONObject(dataSet.getString("redcap_data"));
			if(redCapData.getBoolean("enabled"))
			{
				// A missing "repeaters" key throws here and makes the repeater list empty.
				for(int i = 0; i < redCapData.getJSONArray("repeaters").length(); i++)
				{
					JSONObject repeater= redCapData.getJSONArray("repeaters").getJSONObject(i);
					repeaterList.add(new Repeater(repeater));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return repeaterList;
	}

	private ArrayList<Plug> getPlugs()
	{
		ArrayList<Plug> plugList= new ArrayList<>();
		try
		{
			JSONObject redCapData= new JSONObject(dataSet.getString("redcap_data"));
			if(redCapData.getBoolean("enabled"))
			{
				// A malformed plug entry stops the loop, and only earlier plugs are returned.
				for(int i = 0; i < redCapData.getJSONArray("plugs").length(); i++)
				{
					JSONObject plug= redCapData.getJSONArray("plugs").getJSONObject(i);
					plugList.add(new Plug(plug));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return plugList;
	}

	private ArrayList<RemoteRelay> getRemoteRelays()
	{
		ArrayList<RemoteRelay> remoteRelayList= new ArrayList<>();
		try
		{
			JSONObject redCapData= new JSONObject(dataSet.getString("redcap_data"));
			if(redCapData.getBoolean("enabled"))
			{
				// Same pattern as the other getters, using the "remote_relays" array.
				for(int i = 0; i < redCapData.getJSONArray("remote_relays").length(); i++)
				{
					JSONObject relay= redCapData.getJSONArray("remote_relays").getJSONObject(i);
					remoteRelayList.add(new RemoteRelay(relay));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return remoteRelayList;
	}
}
