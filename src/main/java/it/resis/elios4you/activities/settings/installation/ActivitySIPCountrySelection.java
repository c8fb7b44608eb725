/*
 * Lets the user pick the installation country and opens the form for that country. onCreate puts a
 * snapshot of the device configuration in the static SipEdit.conf, which the opened form edits and
 * writes, and preselects the radio button for country code 0, 1 or 3. clickOk starts the form for
 * the checked button and closes this screen.
 */
package it.resis.elios4you.activities.settings.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

public class ActivitySIPCountrySelection extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_country_selection);
		// A new configuration object filled by copyFrom, so the forms edit SipEdit.conf rather
		// than the device manager's configuration until a write succeeds.
		SipEdit.conf = new Elios4youConfiguration();
		SipEdit.conf.copyFrom(DeviceManager.getConfigurableDevice().getConfiguration());
		// Any code other than 0, 1 or 3 leaves every button unchecked; clickOk then opens nothing
		// and just finishes.
		if (SipEdit.conf.getCountry() == 0)
			((RadioButton) findViewById(R.id.radioButtonIt)).setChecked(true);
		if (SipEdit.conf.getCountry() == 1)
			((RadioButton) findViewById(R.id.radioButtonUk)).setChecked(true);
		if (SipEdit.conf.getCountry() == 3)
			((RadioButton) findViewById(R.id.radioButtonDe)).setChecked(true);
	}

	public void clickOk(View v) {
		if (((RadioButton) findViewById(R.id.radioButtonIt)).isChecked())
			startActivity(new Intent(getBaseContext(), it.resis.elios4you.activities.settings.installation.ActivitySIPItaly.class));
		if (((RadioButton) findViewById(R.id.radioButtonUk)).isChecked())
			startActivity(new Intent(getBaseContext(), it.resis.elios4you.activities.settings.installation.ActivitySIPUK.class));
		if (((RadioButton) findViewById(R.id.radioButtonDe)).isChecked())
			startActivity(new Intent(getBaseContext(), it.resis.elios4you.activities.settings.installation.ActivitySIPFlat.class));
		this.finish();
	}

	public void clickCancel(View v) {
		this.finish();
	}
}
