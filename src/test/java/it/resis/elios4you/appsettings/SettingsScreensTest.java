/*
 * Covers the settings sub-screens, each test starting from the same navigation: Screens.toSettings
 * to the settings list, then Screens.open on one preference key. The test edits the fields,
 * presses OK, waits for the screen to finish or for a dialog, and then checks the result. Results
 * are read from the DeviceStandIn's parameters and command log, from stored shared preferences,
 * from the log view, or from a backup file on external storage. A new device is started before
 * each test and stopped after it.
 */
package it.resis.elios4you.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.fourcloud.application.Activity4CloudConfiguration;
import it.resis.elios4you.activities.log.ActivityLog;
import it.resis.elios4you.activities.settings.application.Activity4CloudPin;
import it.resis.elios4you.activities.settings.application.ActivityApplicationSettings;
import it.resis.elios4you.activities.settings.application.ActivityBackup;
import it.resis.elios4you.activities.settings.application.ActivityDataPublication;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.device.DeviceStandIn;

/** The application settings' own screens: 4Cloud mode and PIN, data publication, log viewer, local backup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
	private DeviceStandIn device;
	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own AppDriver.
	 */
	private AppDriver driver = new AppDriver();

	@Before
	public void setUp() throws Exception
	{
		device = new DeviceStandIn(0, 0);
		// Started before navigation, since toSettings configures the app for this device's port.
		device.start();
	}

	@After
	public void tearDown()
	{
		// Runs even when a test fails, so the next test's device does not meet a server that is
		// still running.
		device.stop();
	}

	@Test
	public void dataPublicationAddressAndPathRoundTrip()
	{
		ActivityApplicationSettings settings = Screens.toSettings(driver, device.getPort());
		ActivityDataPublication screen = Screens.open(driver, settings, "data_publication", ActivityDataPublication.class);
		EditText address = (EditText) screen.findViewById(R.id.editTextAddress);
		EditText path = (EditText) screen.findViewById(R.id.editTextPath);
		// The fields are filled from the device after the screen opens; the path matching the
		// device's value is the sign that loading is done, checked every step for up to 10000 ms.
		assertTrue(driver.runUntil(() -> device.getParameter("path").equals(path.getText().toString()), 10000));
		// Checked without waiting, because the address arrives in the same load as the path.
		assertEquals(device.getParameter("url"), address.getText().toString());
		address.setText("http://127.0.0.1:8080/in");
		path.setText("/e4u");
		screen.findViewById(R.id.buttonOk).performClick();
		// OK writes both values to the device and then finishes the screen; waiting on isFinishing
		// keeps the next assertions from running before the write.
		assertTrue(driver.runUntil(screen::isFinishing, 10000));
		assertEquals("http://127.0.0.1:8080/in", device.getParameter("url"));
		assertEquals("/e4u", device.getParameter("path"));

		// Opening the screen again shows the address read back from the device, not the text typed
		// before.
		screen = Screens.open(driver, settings, "data_publication", ActivityDataPublication.class);
		EditText again = (EditText) screen.findViewById(R.id.editTextAddress);
		assertTrue(driver.runUntil(() -> "http://127.0.0.1:8080/in".equals(again.getText().toString()), 10000));
	}

	@Test
	public void relayModeAndPinReachMeterAndConfiguration() throws Exception
	{
		ActivityApplicationSettings settings = Screens.toSettings(driver, device.getPort());
		Activity4CloudConfiguration modes = Screens.open(driver, settings, "cloud_configuration", Activity4CloudConfiguration.class);
		// The starting mode is always-off; the test moves it to auto.
		assertTrue(((RadioButton) modes.findViewById(R.id.radioButton4CloudConnectionAlwaysOff)).isChecked());
		modes.findViewById(R.id.radioButton4CloudConnectionAuto).performClick();
		modes.findViewById(R.id.buttonOk).performClick();
		// Up to 20000 ms is allowed here because saving the mode also reads and writes the meter's
		// PIN.
		assertTrue(driver.runUntil(modes::isFinishing, 20000));
		ConnectionConfiguration stored = new ConnectionConfiguration();
		stored.loadFromSharedPreferences(driver.app);
		// loadFromSharedPreferences reads what the screen stored, so these checks do not depend on
		// the screen's own fields.
		assertEquals("auto", stored.getRelayMode());
		// the meter's PIN is read and written back, and kept as the relay key
		assertEquals(DeviceStandIn.DEFAULT_PIN, stored.getSecurityPin());
		assertTrue(device.getCommandLog().contains("@PAR PIN " + DeviceStandIn.DEFAULT_PIN));

		// the link is up again after the restart: the PIN screen writes through it
		assertTrue(driver.runUntil(() -> DeviceManager.getRemoteDevice().getConnection().getState() == ConnectionState.CONNECTED, 10000));
		// Opened only once the connection is back to CONNECTED, since the PIN is written to the
		// meter.
		Activity4CloudPin pin = Screens.open(driver, settings, "cloud_pin", Activity4CloudPin.class);
		EditText field = (EditText) pin.findViewById(R.id.editTextRelayConnectionPin);
		// The field starts with the meter's current PIN once it has been read.
		assertTrue(driver.runUntil(() -> DeviceStandIn.DEFAULT_PIN.equals(field.getText().toString()), 5000));
		field.setText("54321");
		pin.findViewById(R.id.buttonOk).performClick();
		assertTrue(driver.runUntil(pin::isFinishing, 20000));
		// The new PIN reaches the meter's parameter and is stored as the relay key.
		assertEquals("54321", device.getParameter("PIN"));
		stored.loadFromSharedPreferences(driver.app);
		assertEquals("54321", stored.getSecurityPin());
	}

	@Test
	public void logViewerShowsWhatTheAppLogged()
	{
		// a fresh process: the log file an earlier test of this JVM opened is let go
		LogBridge.disableDiskWriting();
		// Disk writing is turned on again after being turned off, so the log file is opened anew
		// for this test.
		LogBridge.enableDiskWriting(0L);
		ActivityApplicationSettings settings = Screens.toSettings(driver, device.getPort());
		ActivityLog log = Screens.open(driver, settings, "log", ActivityLog.class);
		TextView text = (TextView) log.findViewById(R.id.textViewLog);
		// The connection started by toSettings logs its choice of LAN with a static address; the
		// viewer is polled until that line appears.
		assertTrue(driver.runUntil(() -> text.getText().toString().contains("SmartConnection choose LAN (STATIC)"), 5000));
	}

	@Test
	public void localBackupWritesTheFileOnTheChosenVolume() throws Exception
	{
		// the phone's shared storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityApplicationSettings settings = Screens.toSettings(driver, device.getPort());
		ActivityBackup screen = Screens.open(driver, settings, "local_backup", ActivityBackup.class);
		// Only the mounted shared storage is offered, so the volume list has exactly one entry and
		// OK uses it.
		assertEquals(1, ((Spinner) screen.findViewById(R.id.spinnerMediaList)).getCount());
		screen.findViewById(R.id.buttonOk).performClick();
		// the 17 columns of the backup's RawData are copied by name: after the progress dialog, the
		// screen reports success and stays open until its OK button is pressed
		assertTrue(driver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& screen.getText(R.string.activity_operation_done).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000));

		// The backup file is written under this name at the root of external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "e4ubck.dat");
		SQLiteDatabase backup = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor rawData = backup.rawQuery("SELECT * FROM RawData", null);
		// The RawData table in the backup has all 17 columns.
		assertEquals(17, rawData.getColumnCount());
		rawData.close();
		backup.close();
		// Unlike the other screens, this one stays open after success until the dialog's OK is
		// pressed.
		assertTrue(!screen.isFinishing());
	}
}
