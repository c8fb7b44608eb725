/*
 * Wizard page where the user types the device Wi-Fi id. The field is first filled from
 * ConnectionConfiguration.discoveryCode, then overwritten by alphanumericOrNumericCode when that
 * static is already set. On confirmation the id is checked by length. If it is accepted, it is
 * stored lowercased in alphanumericOrNumericCode, which ActivityWiFiWizardActivateWiFiByAndroid
 * uses to build and match the device network name.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWiFiWizardE4UWiFiId extends WizardActivity
{

	// Member variables
	///////////////////////////////////////////////////////////////////
	private EditText editTextId;


	// Overridden methods
	///////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_wifi_id);

		// Disable auto-popup of keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		ImageView imageViewPicture = (ImageView) findViewById(R.id.imageViewPicture);
		SystemUtilities.setImageViewLayerType(imageViewPicture);
		imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_code));

		editTextId = (EditText) findViewById(R.id.editTextWifiId);
		editTextId.setText(ConnectionConfiguration.discoveryCode);

		wizardConfiguration.setNextActivityClass(ActivityWiFiWizardActivateWiFiByAndroid.class);

		final Context context = this;
		// Returns false for a valid id and true after showing the bad-code alert; the wizard base
		// class acts on this value.
		setOnWizardPageConfirmation(new OnWizardPageConfirmation()
		{
			@Override
			public boolean onWizardPageConfirmationOccurs()
			{
				if (isValidId())
				{
					// Stored lowercased, for example "AB12CD34" becomes "ab12cd34", which the next
					// page compares against the lowercased SSID.
					ConnectionConfiguration.alphanumericOrNumericCode = editTextId.getText().toString().toLowerCase();
					return false;
				}
				else
				{
					AlertDialog.Builder badCode = new AlertDialog.Builder(context);
					badCode.setMessage(R.string.wizard_bad_code).setPositiveButton(getString(R.string.activity_dialog_ok), null).show();
					return true;
				}
			}
		});

		// Overrides the discovery code, so returning to this page shows the last accepted id.
		if (ConnectionConfiguration.alphanumericOrNumericCode != null)
			editTextId.setText(ConnectionConfiguration.alphanumericOrNumericCode);
	}


	/**
	 * Only the length is checked: exactly 8 characters of any kind, so "1234567" fails and
	 * "abcd-123" passes.
	 */
	private boolean isValidId()
	{
		boolean result = false;

		try
		{
				result = editTextId.getText().toString().length() == 8;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

}
