/*
 * Shows the user's registration mail and a freshly generated numeric password. When the user
 * confirms, it compresses the app's local database and uploads it through the BackupFile web
 * service under that mail and password. The work runs in WSCheck: onPreExecute shows a modal
 * progress dialog held in the activity field, doInBackground pauses the remote device's data
 * collectors around compressing, reading and sending the file, and onPostExecute dismisses the
 * dialog and offers either a done prompt or a retry prompt.
 */
package it.resis.elios4you.activities.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.utilities.CompressFile;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.webservices.maintenance.BackupFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;

public class ActivityBackup extends BaseActivity
{

	/**
	 * Created in WSCheck.onPreExecute and dismissed in onPostExecute; each run, retries included,
	 * replaces it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Generated once per activity creation, so a retry uploads with the same password the screen
	 * already shows.
	 */
	String password = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cloud_backup_backup);

		// Five-digit password protecting the cloud backup
		SecureRandom rand = new SecureRandom();
		// nextInt(90000) returns 0..89999, so adding 10000 gives 10000..99999; for example 42
		// becomes 10042.
		this.password = String.valueOf(rand.nextInt(90000) + 10000);

		final TextView tvMail = (TextView) findViewById(R.id.tvMail);
		tvMail.setText(Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationMail());

		final TextView tvPassword = (TextView) findViewById(R.id.tvPassword);
		tvPassword.setText(this.password);
	}

	public void clickOk(View view)
	{

		// A fresh task is built on every click because an AsyncTask instance can be executed only
		// once.
		WSCheck wsCheck = new WSCheck();
		wsCheck.execute();
	}

	public void clickCancel(View view)
	{

		this.finish();
	}

	private class WSCheck extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected void onPreExecute()
		{

			progressDialog = ProgressDialog.show(ActivityBackup.this, getText(R.string.activity_dialog_generic_title),
					getText(R.string.activity_dialog_message_wait), true);
		}

		@Override
		protected Integer doInBackground(Void... params)
		{

			try
			{
				// Paused for the whole compress-and-upload sequence; the finally block re-enables
				// them whether the upload returns or throws.
				DeviceManager.getRemoteDevice().disableDataCollectors();

				String userRegistrationMail = Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationMail();

				// Fixed cache path, overwritten on each run; ActivityRestore writes its download
				// to the same path.
				String pathDest = getApplicationContext().getCacheDir() + "/database.z";
				String pathDb = getApplicationContext().getDatabasePath("Elios4You").toString();
				CompressFile.compressFile(pathDb, pathDest);

				File fileDest = new File(pathDest);
				// The buffer is sized from the file length cast to int, so the whole compressed
				// file is held in memory for the upload.
				byte[] bytes = new byte[(int) fileDest.length()];

				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileDest));
				bis.read(bytes, 0, bytes.length);
				bis.close();

				BackupFile backupFile = new BackupFile(getApplicationContext());

				int fileVersion = 1;
				// With fileVersion 1 the remote name is "android_database_1.z", the same name
				// ActivityRestore looks up.
				Integer result = backupFile.backupFile(userRegistrationMail, password, bytes, "android_database_" + String.valueOf(fileVersion) + ".z");

				// Saved whatever result code came back, as long as no exception was thrown, so
				// ActivityRestore can prefill it.
				Elios4youApplication.getInstance().getLocalSettings().setLastBackupPassword(password);

				return result;
			}
			catch (Exception exp)
			{
				LogBridge.d(this, exp.getMessage());
			}
			finally
			{
				DeviceManager.getRemoteDevice().enableDataCollectors();
			}

			// Reached only after an exception; onPostExecute treats null as failure.
			return null;
		}

		protected void onPostExecute(Integer result)
		{

			progressDialog.dismiss();

			// Only BackupFile.OK counts as success; null or any other value leads to the retry
			// dialog.
			if (result != null && result == BackupFile.OK)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ActivityBackup.this);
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
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ActivityBackup.this);
				alert.setCancelable(false);
				alert.setMessage(getText(R.string.activity_operation_failed_retry));
				alert.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						// A retry builds a new task and reuses the same password field.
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
