package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.installation.ActivityClearRemoteDatabase;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Erase device data: refused at the prompt nothing is sent; confirmed, @ERS 2 and the local history go. */
@RunWith(RobolectricTestRunner.class)
public class ClearDeviceDataTest
{
	@Test
	public void eraseOnlyWhenConfirmed() throws Exception
	{
		Installation run = Installation.open();
		try
		{
			run.clickPreference("data_erase_db");
			run.screen(ActivityClearRemoteDatabase.class);
			run.click(R.id.buttonOk);
			run.press(run.dialog(), DialogInterface.BUTTON_NEGATIVE);
			assertFalse(run.device.getCommandLog().stream().anyMatch(c -> c.startsWith("@ERS")));

			// the history the app has copied from the meter so far
			assertTrue(run.driver.runUntil(() -> DataBase.getInstance().getRawDataItemsForEnergyDataSet(new Date(0), new Date()).length > 0, 20000));
			long erasedAt = System.currentTimeMillis();
			run.click(R.id.buttonOk);
			run.yes(run.dialog());
			assertEquals(run.driver.app.getString(R.string.activity_settings_installation_clear_remote_database_message_delete_ok), run.message(run.dialog()));
			assertTrue(run.device.getCommandLog().contains("@ERS 2"));
			// the meter's oldest record is now the current quarter, and no older data is kept here
			long oldest = DeviceManager.getRemoteDevice().getCommandHelper().getOldestHistoricalDataItem().dateTimeLong;
			assertTrue(oldest > erasedAt - 16 * 60000L);
			assertEquals(0, DataBase.getInstance().getRawDataItemsForEnergyDataSet(new Date(0), new Date(oldest - 1)).length);
			run.yes(run.dialog());
			assertTrue(run.left(ActivityClearRemoteDatabase.class));
		}
		finally
		{
			run.close();
		}
	}
}
