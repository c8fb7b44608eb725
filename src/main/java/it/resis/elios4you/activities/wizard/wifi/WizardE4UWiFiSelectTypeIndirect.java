/*
 * Shows the wizard step where the user picks how the device will reach the Wi-Fi network, and
 * routes the wizard to the matching next page. Three radio buttons each set the wizard's next
 * activity when they become checked. Confirming the page saves a connection configuration marked
 * as not using direct mode. A separate button leaves the wizard for the device reset screen. A
 * help link opens a tutorial web page chosen by the device language.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.wifiman.WiFiManActivityDeviceReset;

import java.util.Locale;

public class WizardE4UWiFiSelectTypeIndirect extends WizardActivity
{
	private ConnectionConfiguration configuration;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_e4u_wifi_select_type_indirect);
				
		// Any open link to the remote device is dropped on entering this step, so later steps
		// start from a disconnected device.
		DeviceManager.getRemoteDevice().disconnect();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	
		// Preset to the suggestions page so the wizard has a target even before any radio button
		// fires a change; this matches the indirect option.
		wizardConfiguration.setNextActivityClass(ActivityWiFiWizardSuggestions.class);
		((RadioButton)findViewById(R.id.indirect)).setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only the newly checked button acts; the unchecked one's callback is ignored, so
				// the last checked option decides the next page.
				if (isChecked)
					wizardConfiguration.setNextActivityClass(ActivityWiFiWizardSuggestions.class);	
			}
		});
		((RadioButton)findViewById(R.id.useWPS)).setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					wizardConfiguration.setNextActivityClass(WizardE4UWiFiWPSInfo.class);	
			}
		});
		((RadioButton)findViewById(R.id.deviceAlreadyConnected)).setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					wizardConfiguration.setNextActivityClass(WizardE4UWiFiEnterId.class);
			}
		});
		
		this.setOnWizardPageConfirmation(new OnWizardPageConfirmation()
		{
			@Override
			public boolean onWizardPageConfirmationOccurs()
			{				
				// A fresh configuration is built on each confirmation, so any earlier saved
				// settings are replaced by one with only the direct-mode intent set to false.
				configuration = new ConnectionConfiguration();
				configuration.setDirectModeIntent(false);
				configuration.saveToSharedPreferences(getApplicationContext());
				
				return false;
			}
		});
		
		((Button)findViewById(R.id.wifiMan)).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				startActivity(new Intent(getActivityThis(), WiFiManActivityDeviceReset.class));
				// Finishing removes this step from the back stack, so Back from the reset screen
				// does not return here.
				WizardE4UWiFiSelectTypeIndirect.this.finish();
			}
		});
		TextView helpLink = (TextView)findViewById(R.id.helpLink);
		// The underline flag is added to the existing paint flags, so other flags on the text stay
		// set.
		helpLink.setPaintFlags(helpLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		helpLink.setOnTouchListener(new OnTouchListener()
		{

			public boolean onTouch(View v, MotionEvent event)
			{
				// Acting only on ACTION_DOWN opens the page once per touch rather than again for
				// each move or up event.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Intent intent = null;
					// Locale.equals needs an exact match on language and country, so only it_IT
					// gets the Italian page; other Italian locales get the English one.
					if (WizardE4UWiFiSelectTypeIndirect.this.getResources().getConfiguration().locale.equals(Locale.ITALY))
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/tutorial/app-prima-config-android/"));
					else
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/tutorial/app-initial-configuration-android/?lang=en"));
					WizardE4UWiFiSelectTypeIndirect.this.startActivity(intent);
				}
				// Returning true consumes every touch event on the link, not just the one that
				// opened the page.
				return true;
			}
			
		});
		
	}
}
