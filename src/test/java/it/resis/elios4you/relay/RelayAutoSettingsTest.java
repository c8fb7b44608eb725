package it.resis.elios4you.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityMonitorDeviceList;
import it.resis.elios4you.activities.relay.ActivityRelaySettingsAuto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The relay's automatic thresholds: read from the meter, changed, written and read back. */
@RunWith(RobolectricTestRunner.class)
public class RelayAutoSettingsTest extends RelayScreens
{
	@Test
	public void thresholdsSavedReadBack()
	{
		ActivityMonitorDeviceList list = open(ActivityMonitorDeviceList.class);
		Activity auto = openAuto(list);
		// the stand-in's defaults: switch on above 1000 W fed in, off above 500 W taken, 5 s delays
		assertEquals("[0, 1000, 1, 500, 5, 5]", shown(auto));

		text(auto, R.id.editTextLowEdge, "1500");
		((Spinner) auto.findViewById(R.id.spinnerEdgeHighEnergy)).setSelection(0);
		text(auto, R.id.editTextHighEdge, "200");
		text(auto, R.id.editTextSwitchOnDelay, "30");
		text(auto, R.id.editTextSwitchOffDelay, "60");
		((ActivityRelaySettingsAuto) auto).clickOk(null);
		assertTrue(driver.runUntil(() -> auto.isDestroyed(), 10000));
		assertTrue(device.getCommandLog().contains("@REL 1 -150 -20 30 60 0"));
		assertArrayEquals(new int[] { -150, -20, 30, 60, 0 }, device.getRelayThresholds());

		assertEquals("[0, 1500, 0, 200, 30, 60]", shown(openAuto(list)));
	}

	private Activity openAuto(ActivityMonitorDeviceList list)
	{
		driver.waitFor(ActivityMonitorDeviceList.class, 5000);
		list.findViewById(R.id.itemRelay).performClick();
		dialog().findViewById(R.id.textViewAutoSettings).performClick();
		Activity auto = driver.waitFor(ActivityRelaySettingsAuto.class, 5000);
		driver.runUntil(() -> !dialog().isShowing(), 10000);
		return auto;
	}

	/** Low rule, low edge, high rule, high edge, switch-on and switch-off delays as shown. */
	private static String shown(Activity a)
	{
		return "[" + ((Spinner) a.findViewById(R.id.spinnerEdgeLowEnergy)).getSelectedItemPosition() + ", " + text(a, R.id.editTextLowEdge, null)
				+ ", " + ((Spinner) a.findViewById(R.id.spinnerEdgeHighEnergy)).getSelectedItemPosition() + ", " + text(a, R.id.editTextHighEdge, null)
				+ ", " + text(a, R.id.editTextSwitchOnDelay, null) + ", " + text(a, R.id.editTextSwitchOffDelay, null) + "]";
	}

	/** Types the value into the field (null: just reads it). */
	private static String text(Activity a, int id, String value)
	{
		EditText field = (EditText) a.findViewById(id);
		if (value != null)
			field.setText(value);
		return field.getText().toString();
	}
}
