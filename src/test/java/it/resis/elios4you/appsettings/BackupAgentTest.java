/*
 * Runs the app's BackupAgent through a backup and a restore inside Robolectric, with
 * ShadowFileBackupHelperBase doing the file copying. The test records one preference and the bytes
 * of a newly created database, and backs both up into a shadow output. It then changes the
 * preference, deletes the database and replays the captured entities as restore input. Finally it
 * compares the restored file byte for byte and reads the preference from disk again.
 */
package it.resis.elios4you.appsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import it.resis.elios4you.BackupAgent;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.data.DatabaseHelper;
import it.resis.elios4you.framework.environment.LocalSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

/** Android backup: the agent saves the default preferences and the database and restores them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileBackupHelperBase.class)
public class BackupAgentTest
{
	@Test
	public void preferencesAndDatabaseComeBack() throws Exception
	{
		LocalSettings settings = Elios4youApplication.getInstance().getLocalSettings();
		// This value is saved; it is overwritten with a different one before the restore, so only
		// a working restore can bring it back.
		settings.setRelayIcon("boiler");
		BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
		// Opening the database writably creates its file, so the backup has a file to copy; close
		// lets the bytes read next be the final ones.
		new DatabaseHelper(agent, DataBase.DATABASE_NAME).getWritableDatabase().close();
		File db = agent.getDatabasePath(DataBase.DATABASE_NAME);
		byte[] dbBytes = Files.readAllBytes(db.toPath());

		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		// The old state is null; the shadow's performBackup_checked ignores it and writes every
		// file in full.
		agent.onBackup(null, out, state(agent));

		// a new phone: other settings, no database
		settings.setRelayIcon("lamp");
		agent.deleteDatabase(DataBase.DATABASE_NAME);
		BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
		// Each entity written by the backup is fed, in the same order, to the input the restore
		// reads.
		for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities())
			in.addEntity(entity);
		// 1 is passed as the app version code; a fresh state descriptor is given for the restore's
		// new state.
		agent.onRestore(in.build(), 1, state(agent));

		assertArrayEquals(dbBytes, Files.readAllBytes(db.toPath()));
		// the restored file is read again, as the app's next start does
		assertEquals("boiler", agent.getSharedPreferences(agent.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS)
				.getString(LocalSettings.KEY_RELAY_ICON, null));
	}

	/**
	 * Each call creates a new temporary file in the app's files folder and opens it read-write,
	 * since onBackup and onRestore both need a state descriptor to write to.
	 */
	private static ParcelFileDescriptor state(Context context) throws Exception
	{
		return ParcelFileDescriptor.open(File.createTempFile("state", null, context.getFilesDir()),
				ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
