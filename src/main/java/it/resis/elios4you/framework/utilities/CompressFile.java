package it.resis.elios4you.framework.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a single file
 */
public class CompressFile {
	
	/**
	 * Writes a zip file at dest holding src as one entry named after the source file
	 */
	public static void compressFile(String src, String dest) throws IOException {
		File source = new File(src);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest));
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(source));
			zos.putNextEntry(new ZipEntry(source.getName()));
			byte[] buffer = new byte[8192];
			int count;
			while ((count = bis.read(buffer)) != -1) {
				zos.write(buffer, 0, count);
			}
			zos.closeEntry();
		}
		finally {
			if (bis != null) {
				bis.close();
			}
			zos.close();
		}
	}
}
