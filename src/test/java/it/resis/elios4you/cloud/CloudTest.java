/*
 * Runs the cloud features through their screens against a WebServicesStandIn whose files live in a
 * per-test temporary folder, with the device and driver coming from MeterTestBase. Before each
 * test the services are started and the app's base URL preference is pointed at them, so every web
 * call lands in that folder. The tests then read the folder's registrations, sessions and backups,
 * or drop update and help packages into its packages folder. Shared helpers open a screen from the
 * main menu, click a preference through its listener, and wait for an alert dialog with a given
 * message.
 */
package it.resis.elios4you.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.backup.ActivityBackup;
import it.resis.elios4you.activities.backup.ActivityBackupMenu;
import it.resis.elios4you.activities.backup.ActivityRestore;
import it.resis.elios4you.activities.help.ActivityHelp;
import it.resis.elios4you.activities.helpdesk.ActivityHelpDesk;
import it.resis.elios4you.activities.helpdesk.ActivitySendRequestToHelpdesk;
import it.resis.elios4you.activities.helpdesk.ActivityUserRegistration;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.activities.update.ActivityUpdate;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.help.HelpManager;
import it.resis.elios4you.framework.webservices.WebServiceCallConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.device.DeviceStandIn;
import stubs.webservices.WebServicesStandIn;

/** The cloud jobs through their screens against the web services and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends MeterTestBase
{
	/**
	 * A new folder for each test, removed afterwards, so stored registrations, sessions and
	 * packages never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private WebServicesStandIn services;
	private File packages;

	public CloudTest()
	{
		super(false);
	}

	@Before
	public void startServices() throws Exception
	{
		// The services' files live under the temporary folder; their URL is read back through
		// getBaseUrl.
		services = new WebServicesStandIn(0, folder.getRoot());
		services.start();
		// Update and help packages put in this folder are the ones the services offer.
		packages = new File(folder.getRoot(), "packages");
		// commit writes synchronously, so the URL is stored before any screen makes a call.
		PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString(WebServiceCallConfiguration.KEY_BASE_URL, services.getBaseUrl()).commit();
	}

	@After
	public void stopServices()
	{
		services.stop();
	}

	private static LocalSettings settings()
	{
		return Elios4youApplication.getInstance().getLocalSettings();
	}

	/**
	 * Stores a finished registration, which the helpdesk message and the cloud backup need; its
	 * mail address also names the backup folder.
	 */
	private void registered()
	{
		settings().setUserRegistrationName("Mario Rossi");
		settings().setUserRegistrationMail("mario@example.com");
		settings().setUserRegistrationComplete(true);
	}

	/** From the launcher through the monitor's menu button to the main menu's item. */
	private Activity openFromMenu(int title, Class<? extends Activity> screen)
	{
		// Configures the app for the device's port and reaches the monitor first, since the main
		// menu is opened from the monitor's menu button.
		driver.configuredFor(device.getPort()).toMonitor();
		return driver.openFromMenu(title, screen);
	}

	private Activity clickPreference(String key, Class<? extends Activity> screen)
	{
		// The listener is called directly, which only works on a screen that is a
		// PreferenceActivity and whose preference has a click listener set.
		Preference preference = ((PreferenceActivity) driver.current()).findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return driver.waitFor(screen, 5000);
	}

	private AlertDialog dialog(CharSequence message)
	{
		// Polls for up to 20000 ms until the newest alert dialog is showing with this exact
		// message.
		driver.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.toString().equals(String.valueOf(shadowOf(d).getMessage()));
		}, 20000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The runUntil result is not checked; this assertion fails instead, showing the actual
		// message, or null when no dialog appeared.
		assertEquals(message.toString(), d == null ? null : String.valueOf(shadowOf(d).getMessage()));
		return d;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void registrationIsStoredAndAMissingFieldRefused() throws Exception
	{
		openFromMenu(R.string.activity_main_menu_helpdesk_title, ActivityHelpDesk.class);
		Activity form = clickPreference("register_user_data", ActivityUserRegistration.class);
		((EditText) form.findViewById(R.id.editTextUserName)).setText("Mario D'Angelo & C.");
		form.findViewById(R.id.buttonOk).performClick();
		// Name alone is not enough; dismissing the refusal lets the next OK raise its own dialog.
		dialog(form.getText(R.string.activity_settings_user_registration_missing_field)).dismiss();

		((EditText) form.findViewById(R.id.editTextUserEMail)).setText("mario@example.com");
		((EditText) form.findViewById(R.id.editTextUserPhoneNumber)).setText("0123 456");
		((CheckBox) form.findViewById(R.id.checkBoxPrivacyPolicyAccepted)).setChecked(true);
		form.findViewById(R.id.buttonOk).performClick();
		dialog(form.getText(R.string.activity_settings_user_registration_send_ok));
		// Exactly one registration file is stored, and only after the complete form is sent.
		File[] stored = new File(folder.getRoot(), "registrations").listFiles();
		assertEquals(1, stored.length);
		// Fields are joined as KEY=value with semicolons; the apostrophe and ampersand in the name
		// arrive unescaped, and the meter's identity is appended.
		assertEquals("USER_NAME=Mario D'Angelo & C.;USER_MAIL=mario@example.com;USER_PHONE=0123 456;REMOTE_DEVICE_SERIAL_NUMBER="
				+ DeviceStandIn.DEVICE_IDENTITY, read(stored[0]));
		assertTrue(settings().getUserRegistrationComplete());
	}

	@Test
	public void requestFilesAndMessageAreStored() throws Exception
	{
		registered();
		openFromMenu(R.string.activity_main_menu_helpdesk_title, ActivityHelpDesk.class);
		Activity form = clickPreference("send_message_to_helpdesk", ActivitySendRequestToHelpdesk.class);
		((EditText) form.findViewById(R.id.editTextRequestMessage)).setText("The relay <never> switches");
		form.findViewById(R.id.buttonOk).performClick();
		// The success dialog is awaited before the session folder is read.
		dialog(form.getText(R.string.activity_send_helpdesk_request_message_send_ok));

		// One debug session folder per request; its name is the session id the message refers to.
		File[] sessions = new File(folder.getRoot(), "sessions").listFiles();
		assertEquals(1, sessions.length);
		List<String> files = Arrays.asList(sessions[0].list());
		// A request uploads the message, system information, the meter's Wi-Fi, parameter and
		// diagnostic dumps, the compressed database and the preferences file.
		for (String name : new String[] { "message.txt", "sys_info.dat", "device_wifi.dat", "device_par.dat", "device_dia.dat", "database.z",
				"it.resis.elios4you_preferences.xml" })
			assertTrue(name + " in " + files, files.contains(name));
		assertTrue(read(new File(sessions[0], "device_wifi.dat")).contains("Wifi Join"));
		String message = read(new File(sessions[0], "message.txt"));
		// Each field of message.txt is a key=value line; the angle brackets in the text arrive
		// unchanged.
		assertTrue(message, message.contains("userName=Mario Rossi\n") && message.contains("message=The relay <never> switches\n")
				&& message.contains("debugSessionId=" + sessions[0].getName() + "\n") && message.contains("productDeviceId=" + DeviceStandIn.DEVICE_IDENTITY));
	}

	/**
	 * Counts the RawData rows whose DateTime is 1000, the marker row inserted by the backup test;
	 * the value is bound as the string "1000".
	 */
	private long markers()
	{
		Cursor c = DataBase.getInstance().getHelper().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM RawData WHERE DateTime = ?", new String[] { "1000" });
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	@Test
	public void backupIsUploadedThenRestoredAndAWrongPasswordRefused() throws Exception
	{
		registered();
		// The marker row has DateTime 1000 and 1.0 in the twelve other columns, so after a restore
		// its presence shows the database came back.
		ContentValues row = new ContentValues();
		row.put("DateTime", 1000L);
		for (String column : new String[] { "ProducedEnergy", "WithdrawnEnergyF1", "WithdrawnEnergyF2", "WithdrawnEnergyF3", "WithdrawnPower", "IntakedEnergy",
				"IntakedPower", "ConsumedEnergyF1", "ConsumedEnergyF2", "ConsumedEnergyF3", "ConsumedPower", "Status" })
			row.put(column, 1.0);
		DataBase.getInstance().getHelper().getWritableDatabase().insert("RawData", null, row);

		Activity menu = openFromMenu(R.string.activity_main_menu_backup_title, ActivityBackupMenu.class);
		Activity backup = clickPreference("backup", ActivityBackup.class);
		// The screen shows the password that will protect the upload; it is read before OK so it
		// can be compared later.
		String password = ((TextView) backup.findViewById(R.id.tvPassword)).getText().toString();
		backup.findViewById(R.id.buttonOk).performClick();
		// Pressing the positive button on the done dialog returns to the backup menu.
		dialog(backup.getText(R.string.activity_operation_done)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Backups are stored per user, under a folder named after the registered mail address.
		File stored = new File(folder.getRoot(), "backups/mario@example.com");
		assertTrue(new File(stored, "android_database_1.z").isFile());
		// The password stored with the backup matches the one shown on screen.
		assertEquals(password, read(new File(stored, "password")));

		// The marker is deleted so that only a working restore can bring it back.
		DataBase.getInstance().getHelper().getWritableDatabase().delete("RawData", "DateTime = ?", new String[] { "1000" });
		assertNotNull(driver.waitFor(ActivityBackupMenu.class, 5000));
		Activity restore = clickPreference("restore", ActivityRestore.class);
		EditText field = (EditText) restore.findViewById(R.id.etPassword);
		// The restore screen comes with the same password already filled in.
		assertEquals(password, field.getText().toString());
		field.setText("11111");
		restore.findViewById(R.id.buttonOk).performClick();
		// A wrong password gives the retry dialog and leaves the database unchanged.
		AlertDialog retry = dialog(restore.getText(R.string.activity_operation_failed_retry));
		assertEquals(0, markers());

		field.setText(password);
		// The same retry dialog's positive button tries again with the corrected password.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog(restore.getText(R.string.activity_operation_done));
		assertEquals(1, markers());
		// The menu is still alive after backup and restore.
		assertFalse(menu.isFinishing());
	}

	@Test
	public void newerAppPackageIsFetchedAndNoneWhenVersionsMatch() throws Exception
	{
		// A package with version 3.0.4 produces the not-needed status; the later 3.0.5 package is
		// offered, so the version is taken from the file name.
		Files.write(new File(packages, "SOLARAPP.3.0.4.apk").toPath(), new byte[] { 1 });
		Activity update = openFromMenu(R.string.activity_main_menu_update_title, ActivityUpdate.class);
		TextView status = (TextView) update.findViewById(R.id.textViewAppStatus);
		update.findViewById(R.id.buttonCheckAppUpdate).performClick();
		assertTrue(driver.runUntil(() -> status.getText().toString().equals(update.getString(R.string.scr_update_app_not_needed)), 10000));

		// Arbitrary content; the test checks only that the same bytes arrive.
		byte[] apk = { 0x50, 0x4b, 3, 4, 9 };
		Files.write(new File(packages, "SOLARAPP.3.0.5.apk").toPath(), apk);
		update.findViewById(R.id.buttonCheckAppUpdate).performClick();
		// The offer names the new version; accepting it downloads the package.
		dialog(update.getString(R.string.scr_update_app_available, "3.0.5")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(driver.runUntil(() -> status.getText().toString().equals(update.getString(R.string.scr_update_app_installing)), 15000));
		// The download is saved in the app's storage folder under a fixed name.
		assertArrayEquals(apk, Files.readAllBytes(new File(Elios4youApplication.getApplicationStorageFolder(), "E4Y_UPDATE.apk").toPath()));
	}

	@Test
	public void firmwareOfTheAssetsReachesTheMeter() throws Exception
	{
		// Only the top firmware version changes; the bottom keeps the DeviceStandIn's constant,
		// which matches the test's later check that only image 0 is sent.
		device.setFirmwareVersions("V1054build80", DeviceStandIn.FIRMWARE_BOTTOM);
		driver.configuredFor(device.getPort());
		driver.launch();
		// Up to 30000 ms for the start-up check to connect, read the versions and show the
		// firmware update layout.
		assertTrue(driver.runUntil(() -> driver.current() instanceof ActivityStartupCheck
				&& driver.current().findViewById(R.id.layoutFirmwareUpdate).getVisibility() == View.VISIBLE, 30000));
		((ActivityStartupCheck) driver.current()).clickDoFirmwareUpdate(null);
		Activity update = driver.waitFor(ActivityUpdate.class, 5000);
		TextView status = (TextView) update.findViewById(R.id.textViewFirmwareStatus);
		assertTrue(driver.runUntil(() -> status.getText().toString().equals(update.getString(R.string.scr_update_firmware_success)), 30000));
		// The first 37 bytes of the bundled top image are read; since assertArrayEquals also
		// compares lengths, the image the meter received must be exactly 37 bytes long.
		byte[] top = new byte[37];
		driver.app.getAssets().open("firmware/V1293b164/E4U_TOP_4_30_90.bin").read(top);
		assertArrayEquals(top, device.getFirmwareImages().get(0));
		// No image reaches index 1, so the bottom part is not flashed.
		assertFalse(device.getFirmwareImages().containsKey(1));
	}

	@Test
	public void helpPageIsShownAfterThePackageIsFetched() throws Exception
	{
		// The help package holds a version file and one English page.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(packages, "SOLARAPP_HELP.1.0.0.zip"))))
		{
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write("1.0.0".getBytes(StandardCharsets.UTF_8));
			// the start-up check, the screen whose help button gives a context, names none
			zip.putNextEntry(new ZipEntry("en/null.html"));
			zip.write("<html>Help</html>".getBytes(StandardCharsets.UTF_8));
		}
		// No connection is configured, so the start-up check shows its no-configuration layout
		// with a help button.
		driver.launch();
		assertTrue(driver.runUntil(() -> driver.current() instanceof ActivityStartupCheck
				&& driver.current().findViewById(R.id.layoutNoConfiguration).getVisibility() == View.VISIBLE, 20000));
		driver.current().findViewById(R.id.buttonHelp).performClick();
		Activity help = driver.waitFor(ActivityHelp.class, 5000);
		WebView web = (WebView) help.findViewById(R.id.webViewHelp);
		assertTrue(driver.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 15000));
		assertEquals("file:///" + HelpManager.getHelpLocation() + "/en/null.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("1.0.0", HelpManager.getInstalledHelpVersion());

		// an older help installed and nothing newer on the service: the installed page is shown
		((ActivityHelp) help).clickCancel(null);
		// Back on the start-up check, the help button can be pressed again.
		assertNotNull(driver.waitFor(ActivityStartupCheck.class, 5000));
		// The installed version is lowered to 0.9.0 and the package removed, so the services offer
		// nothing newer.
		Files.write(new File(HelpManager.getHelpLocation(), "version.txt").toPath(), "0.9.0".getBytes(StandardCharsets.UTF_8));
		new File(packages, "SOLARAPP_HELP.1.0.0.zip").delete();
		driver.current().findViewById(R.id.buttonHelp).performClick();
		WebView again = (WebView) driver.waitFor(ActivityHelp.class, 5000).findViewById(R.id.webViewHelp);
		assertTrue(driver.runUntil(() -> shadowOf(again).getLastLoadedUrl() != null, 15000));
		// The installed help is kept at 0.9.0 and its page still loads.
		assertEquals("0.9.0", HelpManager.getInstalledHelpVersion());
	}
}
