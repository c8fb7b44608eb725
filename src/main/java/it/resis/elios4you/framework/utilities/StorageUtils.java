/*
 * Builds the list of mounted storage volumes: the primary external storage first when it is
 * mounted, then each vold block device mount point from /proc/mounts that is an existing directory
 * not already listed. Each becomes a StorageInfo whose fields getDisplayName turns into a label.
 */
package it.resis.elios4you.framework.utilities;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storage volumes the backup can be written to
 */
public class StorageUtils {
	
	/**
	 * A mounted storage volume
	 */
	public static class StorageInfo {
		
		public final String path;
		public final boolean internal;
		public final boolean readonly;
		/**
		 * Removable volumes are numbered from 1 in list order; a non-removable primary storage
		 * gets -1 and is labelled internal instead.
		 */
		public final int displayNumber;
		
		StorageInfo(String path, boolean internal, boolean readonly, int displayNumber) {
			this.path = path;
			this.internal = internal;
			this.readonly = readonly;
			this.displayNumber = displayNumber;
		}
		
		public String getDisplayName() {
			StringBuilder res = new StringBuilder();
			if (internal) {
				res.append("Internal SD card");
			}
			else if (displayNumber > 1) {
				res.append("SD card " + displayNumber);
			}
			else {
				res.append("SD card");
			}
			if (readonly) {
				res.append(" (Read only)");
			}
			return res.toString();
		}
	}
	
	/**
	 * The primary external storage, when mounted, followed by the other volumes that the
	 * volume daemon mounted (as listed in /proc/mounts)
	 */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		
		String defPath = Environment.getExternalStorageDirectory().getPath();
		boolean defRemovable = Environment.isExternalStorageRemovable();
		String defState = Environment.getExternalStorageState();
		boolean defAvailable = defState.equals(Environment.MEDIA_MOUNTED) || defState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean defReadonly = defState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		
		int curDisplayNumber = 1;
		if (defAvailable) {
			// A removable primary storage takes number 1, which pushes the first card found in
			// /proc/mounts to 2.
			list.add(new StorageInfo(defPath, !defRemovable, defReadonly, defRemovable ? curDisplayNumber++ : -1));
		}
		
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			List<String> paths = new ArrayList<String>();
			// Seeded with the primary path so that a mount line for the same directory is not
			// listed a second time.
			paths.add(defPath);
			String line;
			while ((line = bufReader.readLine()) != null) {
				// device mountpoint fstype options ...
				if (!line.startsWith("/dev/block/vold/")) {
					continue;
				}
				String[] tokens = line.split(" ");
				if (tokens.length < 4) {
					continue;
				}
				String mountPoint = tokens[1];
				if (paths.contains(mountPoint) || !new File(mountPoint).isDirectory()) {
					continue;
				}
				boolean readonly = false;
				// Read only when an option is exactly "ro": "ro,nosuid" gives true, "rw,nosuid"
				// gives false.
				for (String flag : tokens[3].split(",")) {
					if (flag.equals("ro")) {
						readonly = true;
						break;
					}
				}
				paths.add(mountPoint);
				list.add(new StorageInfo(mountPoint, false, readonly, curDisplayNumber++));
			}
		}
		catch (IOException e) {
			// A read failure keeps whatever volumes were found so far, including the primary
			// storage.
			e.printStackTrace();
		}
		finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				}
				catch (IOException e) {
				}
			}
		}
		
		return list;
	}
}
