/*
 * Wizard page shown while the user operates the device's reset button. On creation it clears the
 * installation-complete and device-check flags in local settings. It sets the abort target from
 * ActivityStartupCheck and picks the next page from the saved connection configuration.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.os.Bundle;
import android.widget.ImageView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWiFiWizardE4UResetButton extends WizardActivity
{

	// Overridden methods
	///////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_wifi_e4u_reset_button);

		// Both flags are cleared as soon as this page opens, before the user confirms anything.
		Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(false);
		Elios4youApplication.getInstance().getLocalSettings().setDeviceCheckPassed(false);
		// Aborting from here returns to the activity that ActivityStartupCheck selects for the
		// current state.
		wizardConfiguration.setAbortActivityClass(ActivityStartupCheck.getCorrectActivityClass(getBaseContext()));

		ImageView imageViewPicture = (ImageView) findViewById(R.id.imageViewPicture);
		SystemUtilities.setImageViewLayerType(imageViewPicture);
		imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_hole));

		ConnectionConfiguration configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(getApplicationContext());

		// In direct mode the next page asks for the device Wi-Fi id; otherwise the user chooses a
		// configured network.
		if (configuration.isDirectModeIntent())
		{
			wizardConfiguration.setNextActivityClass(ActivityWiFiWizardE4UWiFiId.class);
		}
		else
		{
			wizardConfiguration.setNextActivityClass(ActivityWiFiWizardSelectConfiguredNetwork.class);
		}

	}
}
