package it.resis.elios4you.appsettings;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the native part of Android's FileBackupHelperBase, which Robolectric leaves empty: a
 * backup writes each file as one entity under its key, a restore writes the entity's bytes back to
 * its file. The incremental state files are not kept (every backup is a full one).
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase
{
	@Implementation
	protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState, String[] files, String[] keys)
	{
		try
		{
			for (int i = 0; i < files.length; i++)
			{
				byte[] bytes = Files.readAllBytes(Paths.get(files[i]));
				data.writeEntityHeader(keys[i], bytes.length);
				data.writeEntityData(bytes, bytes.length);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Implementation
	protected boolean writeFile(File f, BackupDataInputStream in)
	{
		try
		{
			byte[] bytes = new byte[in.size()];
			for (int n = 0; n < bytes.length; )
				n += in.read(bytes, n, bytes.length - n);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
			return true;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
