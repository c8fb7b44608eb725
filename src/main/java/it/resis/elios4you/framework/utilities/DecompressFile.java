package it.resis.elios4you.framework.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip file into a directory
 */
public class DecompressFile {
	
	private String zipFile;
	private String location;
	
	/**
	 * @param zipFile path of the zip file
	 * @param location destination directory, ending with "/"
	 */
	public DecompressFile(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}
	
	/**
	 * Extracts the zip given to the constructor into its location
	 */
	public void unzip() throws IOException {
		extract(new FileInputStream(zipFile), location);
	}
	
	/**
	 * Extracts the zip file zipName into the directory path (ending with "/")
	 */
	public void unpackZip(String path, String zipName) throws IOException {
		extract(new FileInputStream(zipName), path);
	}
	
	/**
	 * Extracts the zip file into the directory destDir (ending with "/")
	 */
	public static void decompress(File file, String destDir) throws IOException {
		extract(new FileInputStream(file), destDir);
	}
	
	private static void extract(InputStream in, String destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				String destPath = new File(destDir).getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
					throw new IOException("Zip entry outside destination directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				if (target.getParentFile() != null) {
					target.getParentFile().mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(target);
				try {
					int count;
					while ((count = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
				}
				finally {
					fos.close();
				}
				zis.closeEntry();
			}
		}
		finally {
			zis.close();
		}
	}
}
