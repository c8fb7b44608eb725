/*
 * Backup menu built from preferences_backup, whose "backup" and "restore" entries open
 * ActivityBackup and ActivityRestore. On creation, if local settings say user registration is
 * incomplete, a non-cancelable dialog appears over the menu. Yes opens ActivityUserRegistration
 * and closes this menu; no just closes it.
 */
package it.resis.elios4you.activities.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BasePreferenceActivity;
import it.resis.elios4you.activities.helpdesk.ActivityUserRegistration;

public class ActivityBackupMenu extends BasePreferenceActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_backup);

		this.setContentView(R.layout.activity_settings_main);
		this.setStatusBarTitle(this.getText(R.string.cloud_backup_title));

		// The keys must match those in preferences_backup, because findPreference returns null for
		// an unknown key and the next call would then throw.
		Preference backup = findPreference("backup");
		backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{

				startActivity(new Intent(getBaseContext(), ActivityBackup.class));
				// Returning false reports the click as not handled; the activity is started either
				// way.
				return false;
			}
		});

		Preference restore = findPreference("restore");
		restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{

				startActivity(new Intent(getBaseContext(), ActivityRestore.class));
				return false;
			}
		});

		// Runs after the listeners are attached, so the dialog covers a fully built menu.
		if (!Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationComplete())
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ActivityBackupMenu.this);
			alert.setCancelable(false);
			alert.setMessage(getText(R.string.activity_helpdesk_incomplete_user_registration_message));
			alert.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{

					startActivity(new Intent(getBaseContext(), ActivityUserRegistration.class));
					// Closing the menu means going back from the registration screen does not
					// return here.
					finish();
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

	public void clickBack(View view)
	{

		this.finish();
	}
}
