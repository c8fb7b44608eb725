/*
 * Lets the user set a label and choose an icon for one RedCap plug named by the plug_id extra. The
 * icon grid is filled from the rc_plug_icons resource array, and a tap stores the matching key
 * from rc_plug_icon_key in local settings at once. The label is read from the device by
 * PlugSettingsReadTask when the screen opens and written by PlugSettingsWriteTask on OK, each
 * behind a progress dialog with a retry prompt on failure. When the status data set reports demo
 * mode, neither task runs.
 */
package it.resis.elios4you.activities.redcap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.devices.redcap.SwitchDevice;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.svg.SvgCache;

import java.util.ArrayList;

public class ActivityPlugSettings extends BaseActivity {

	/**
	 * Set by the read task; the write task calls setLabel on it, so a write depends on an earlier
	 * read having succeeded.
	 */
	private SwitchDevice switchDevice;
	/**
	 * Stays -1 when the launching intent has no plug_id.
	 */
	private int plugId = -1;
	/**
	 * Builder created in the read task's onPostExecute and reused by the write task for its
	 * failure prompt.
	 */
	private AlertDialog.Builder alertDialog;
	private ProgressDialog progressDialog;
	private EditText etLabel;
	private GridView gridView;
	private DataSet dataSet;
	private GridViewAdapter customGridAdapter;
	private RedCap redCap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redcap_plug_settings);

		Intent intent = getIntent();
		try {
			plugId = intent.getIntExtra("plug_id", -1);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Hides the soft keyboard when the window takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid position indexes the key array, so rc_plug_icons and rc_plug_icon_key
				// must list matching entries in the same order; a missing key falls back to
				// rc_plug_key_plug.
				TypedArray icon_keys = getResources().obtainTypedArray(R.array.rc_plug_icon_key);
				String key = getString(icon_keys.getResourceId(position, R.string.rc_plug_key_plug));
				icon_keys.recycle();
				Elios4youApplication.getInstance().getLocalSettings().setRedCapPlugIcon(plugId, key);
				updateSelectedPictureDescription();
			}
		});

		customGridAdapter = new GridViewAdapter(this, R.layout.rc_gridview_item, getData());
		gridView.setAdapter(customGridAdapter);

		updateSelectedPictureDescription();

		etLabel = (EditText) findViewById(R.id.etLabel);

		// ------------------ start filter for the edit text input text
		InputFilter inputFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				boolean keepOriginal = true;
				StringBuilder sb = new StringBuilder(end - start);
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if (isCharAllowed(c))
						sb.append(c);
					else
						keepOriginal = false;
				}
				if (keepOriginal)
					return null;
				else {
					// Spans of the typed text are carried over onto the filtered text.
					if (source instanceof Spanned) {
						SpannableString sp = new SpannableString(sb);
						TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
						return sp;
					} else {
						return sb;
					}
				}
			}

			private boolean isCharAllowed(char c) {
				boolean ret = false;

				if (Character.isLetterOrDigit(c)) {
					ret = true;
				}
				return ret;
			}
		};
		// ----------------- end filter

		// Install the filter on the edit text
		etLabel.setFilters(new InputFilter[] { inputFilter });

		// Both the RedCap wrapper and the status collector come from the remote device currently
		// held by DeviceManager.
		redCap = new RedCap(DeviceManager.getRemoteDevice());
		IDataSetCollector dsc =
				(IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
		dataSet = dsc.getDataSet();

		// In demo mode the label is never read, so the field stays empty.
		if (!dataSet.getBoolean("demo_mode")) {
			new PlugSettingsReadTask().execute();
		}
	}

	/**
	 * Does nothing in demo mode and leaves the screen open; otherwise the write task finishes the
	 * activity once the label is stored.
	 */
	public void clickOk(View view) {
		if (dataSet.getBoolean("demo_mode"))
			return;

		new PlugSettingsWriteTask().execute();
	}

	public void clickCancel(View view) {
		finish();
	}
	

	/**
	 * One picture item with an empty caption per entry of rc_plug_icons; the typed array is
	 * recycled even if loading an icon throws.
	 */
	private ArrayList<Object> getData() {

		final ArrayList<Object> imageItems = new ArrayList<Object>();
		TypedArray icons = getResources().obtainTypedArray(R.array.rc_plug_icons);
		try {
			for (int i = 0; i < icons.length(); i++) {
				imageItems.add(new PictureDrawableItem(SvgCache.getSvgPictureDrawable(getResources(), icons.getResourceId(i, -1)), ""));
			}
		} finally {
			icons.recycle();
		}

		return imageItems;
	}

	private void updateSelectedPictureDescription() {
	}

	/**
	 * Reads the plug settings.
	 */
	private class PlugSettingsReadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog =
					ProgressDialog.show(ActivityPlugSettings.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				switchDevice = redCap.getSwitchDevice(plugId);
			} catch (CommandException e) {
				return false;
			}

			// A null device counts as a failed read, just like a CommandException.
			return switchDevice != null;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			progressDialog.dismiss();

			alertDialog = new AlertDialog.Builder(ActivityPlugSettings.this);
			if (success) {
				etLabel.setText(switchDevice.getLabel());
			} else {
				// The prompt cannot be cancelled, so the user must choose: yes starts a new read
				// task, no closes the activity.
				alertDialog.setMessage(getText(R.string.activity_reading_failed_retry))
						.setCancelable(false)
						.setPositiveButton(getText(R.string.activity_dialog_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										new PlugSettingsReadTask().execute();
									}
								})
						.setNegativeButton(getText(R.string.activity_dialog_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								}).show();
			}
		}
	}

	/**
	 * Writes the plug settings.
	 */
	private class PlugSettingsWriteTask extends AsyncTask<Void, Void, Boolean> {
		private String newLabel = "";

		@Override
		protected void onPreExecute() {
			progressDialog =
					ProgressDialog.show(ActivityPlugSettings.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
			// The label is captured here on the UI thread, because doInBackground runs on a worker
			// thread.
			newLabel = etLabel.getEditableText().toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception from setLabel is reported as a failed write.
			try {
				switchDevice.setLabel(newLabel);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			progressDialog.dismiss();

			// Closes only after a successful write; on failure yes starts a new task, which reads
			// the label field again, and no only dismisses the prompt, keeping the screen open.
			if (success) {
				finish();
			} else {

				alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
				alertDialog.setCancelable(false);

				alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new PlugSettingsWriteTask().execute();
							}
						});

				alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);

				alertDialog.show();
			}
		}
	}

}
