package it.resis.elios4you;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The resource pipeline: aapt's R and resource package reach the app, and the layouts of the start
 * and monitor screens inflate with the views their code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void startAndMonitorLayoutsInflateThroughR()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("elios4you", context.getString(R.string.app_codename));
		LayoutInflater inflater = LayoutInflater.from(context);

		View startup = inflater.inflate(R.layout.activity_startup, null);
		assertNotNull(startup.findViewById(R.id.textViewVersion));
		View check = inflater.inflate(R.layout.activity_device_check, null);
		assertNotNull(check.findViewById(R.id.layoutConnecting));
		assertNotNull(check.findViewById(R.id.navigationBar));
		View monitor = inflater.inflate(R.layout.activity_monitor, null);
		assertNotNull(monitor.findViewById(R.id.swipeView));
		assertNotNull(inflater.inflate(R.layout.ui_installation_info_panel, null));
		assertNotNull(inflater.inflate(R.layout.activity_consumption_details, null));
	}
}
