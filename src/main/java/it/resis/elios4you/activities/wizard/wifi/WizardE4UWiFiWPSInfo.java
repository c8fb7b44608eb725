/*
 * Shows the WPS instruction step of the Wi-Fi wizard. onCreate fills nine image views with SVG
 * drawings taken from SvgCache, calling SystemUtilities.setImageViewLayerType on each view before
 * its drawable is set. The step always sends the wizard on to the device ID entry page.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.WizardActivity;

public class WizardE4UWiFiWPSInfo extends WizardActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_e4u_wifi_wps_info);
		
		// Keeps the soft keyboard hidden when the step opens, since the page has no text input.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	
		ImageView image;
		
		// Each view ID is paired with the raw SVG of the same name, except the modem view, which
		// takes the wps_modem drawing; the layer-type call runs before every drawable is assigned.
		image = (ImageView) findViewById(R.id.device_click_green_1);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_click_green_1));
		
		image = (ImageView) findViewById(R.id.device_green_1_red_3b);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_green_1_red_3b));
		
		image = (ImageView) findViewById(R.id.device_green_12_red_3b);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_green_12_red_3b));
		
		image = (ImageView) findViewById(R.id.device_click_green_12_red_3b);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_click_green_12_red_3b));
		
		image = (ImageView) findViewById(R.id.device_green_1b_2b_red_3b);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_green_1b_2b_red_3b));
		
		image = (ImageView) findViewById(R.id.modem);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.wps_modem));
		
		image = (ImageView) findViewById(R.id.device_green_1);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_green_1));
		
		image = (ImageView) findViewById(R.id.device_green_1_2);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_green_1_2));
		
		image = (ImageView) findViewById(R.id.device_green_12_red_3);
		SystemUtilities.setImageViewLayerType(image);
		image.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.device_green_12_red_3));
		
		// No option is offered on this page, so the next step is fixed to device ID entry.
		wizardConfiguration.setNextActivityClass(WizardE4UWiFiEnterId.class);
		
	}
}
