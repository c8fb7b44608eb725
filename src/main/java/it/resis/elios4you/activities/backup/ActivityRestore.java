/*
 * Restores the local database from the cloud backup tied to the registration mail. The password
 * field is prefilled with the last password ActivityBackup saved. WSCheck asks ExistsBackupFile
 * whether "android_database_1.z" exists; on status 5 it downloads the bytes, writes them to
 * cache/database.z and passes that file to DataBase.importFromZipFile. The task returns OK,
 * NOT_FOUND or null, and onPostExecute maps these to a done prompt, a not-found notice or a retry
 * prompt. The remote device's data collectors stay paused while the task works.
 */
package it.resis.elios4you.activities.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.webservices.maintenance.ExistsBackupFile;
import it.resis.elios4you.framework.webservices.maintenance.GetBackupFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityRestore extends BaseActivity
{

	/**
	 * Created in onPreExecute and dismissed in onPostExecute of each WSCheck run.
	 */
	ProgressDialog progressDialog;
	/**
	 * Filled on creation and read later from the background thread in doInBackground.
	 */
	EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cloud_backup_restore);

		final TextView tvMail = (TextView) findViewById(R.id.tvMail);
		tvMail.setText(Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationMail());

		etPassword = (EditText) findViewById(R.id.etPassword);
		// The user may overwrite the prefilled value before pressing OK.
		etPassword.setText(Elios4youApplication.getInstance().getLocalSettings().getLastBackupPassword());
	}

	public void clickOk(View view)
	{

		WSCheck wsCheck = new WSCheck();
		wsCheck.execute();
	}

	public void clickCancel(View view)
	{

		this.finish();
	}

	private class WSCheck extends AsyncTask<Void, Void, Integer>
	{

		/**
		 * Local result codes, separate from the service's 5/6 flags; null stands for failure.
		 */
		final static int OK = 0;
		final static int NOT_FOUND = 1;

		@Override
		protected void onPreExecute()
		{

			progressDialog = ProgressDialog.show(ActivityRestore.this, getText(R.string.activity_dialog_generic_title),
					getText(R.string.activity_dialog_message_wait), true);
		}

		@Override
		protected Integer doInBackground(Void... params)
		{

			BufferedOutputStream bufferedOutputStream = null;

			try
			{
				DeviceManager.getRemoteDevice().disableDataCollectors();

				String userRegistrationMail = Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationMail();
				// Read when the task runs, so a retry uses whatever the field holds at that
				// moment.
				String password = etPassword.getEditableText().toString();

				int fileVersion = 1;
				String nomeFile = "android_database_" + String.valueOf(fileVersion) + ".z";

				// Service status: 6 = no backup on the server, 5 = backup available
				ExistsBackupFile existsBackupFile = new ExistsBackupFile(getApplicationContext());
				Integer existsBackupFlag = existsBackupFile.existsBackupFile(userRegistrationMail, password, nomeFile);
				// existsBackupFlag is an Integer compared with an int, so a null flag throws
				// NullPointerException, which the catch turns into a null result and the retry
				// dialog.
				if (existsBackupFlag == 6)
				{
					return NOT_FOUND;
				}

				if (existsBackupFlag == 5)
				{
					GetBackupFile getBackupFile = new GetBackupFile(getApplicationContext());
					byte[] fileData = getBackupFile.getBackupFile(userRegistrationMail, password, nomeFile);

					// The same cache path ActivityBackup uses for its compressed file.
					File save_file = new File(getApplicationContext().getCacheDir() + "/database.z");
					bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(save_file));
					bufferedOutputStream.write(fileData);
					// Closed before the import so every buffered byte is in the file that
					// importFromZipFile reads.
					bufferedOutputStream.close();

					DataBase.getInstance().importFromZipFile(getApplicationContext(), save_file);

					return OK;
				}

				// Any flag other than 5 or 6 counts as failure; throwing sends it through the
				// catch to a null result.
				throw new Exception();
			}
			catch (Exception exp)
			{
				LogBridge.d(this, exp.getMessage());
			}
			finally
			{
				// Closes the stream if an exception came between opening and closing it; an
				// IOException here is ignored so the collectors are still re-enabled.
				try
				{
					if (bufferedOutputStream != null)
					{
						bufferedOutputStream.close();
					}
				}
				catch (IOException ioexp)
				{
				}

				DeviceManager.getRemoteDevice().enableDataCollectors();
			}

			return null;
		}

		protected void onPostExecute(Integer result)
		{

			progressDialog.dismiss();

			// The null check keeps the switch from unboxing null, which would throw.
			if (result != null && (result == OK || result == NOT_FOUND))
			{
				switch (result)
				{
				case OK:
					AlertDialog.Builder alert = new AlertDialog.Builder(ActivityRestore.this);
					alert.setCancelable(false);
					alert.setMessage(getText(R.string.activity_operation_done));
					alert.setPositiveButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{

							finish();
						}
					});
					alert.show();
					break;

				case NOT_FOUND:
					AlertDialog.Builder alert1 = new AlertDialog.Builder(ActivityRestore.this);
					alert1.setCancelable(false);
					alert1.setMessage(getText(R.string.cloud_backup_file_not_found));
					alert1.setPositiveButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{

							// Only the dialog closes; the activity stays open so the user can
							// change the password and try again.
							dialog.dismiss();
						}
					});
					alert1.show();
					break;
				}
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ActivityRestore.this);
				alert.setCancelable(false);
				alert.setMessage(getText(R.string.activity_operation_failed_retry));
				alert.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						// A retry needs a new task, because an AsyncTask instance can be executed
						// only once.
						WSCheck wsCheck = new WSCheck();
						wsCheck.execute();
					}
				});
				alert.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						finish();
					}
				});
				alert.show();

			}
		}
	}
}
