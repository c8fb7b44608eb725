package it.resis.elios4you.framework.utilities;

import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class LogBridge {
	
	/**
	 * Bytes per log file. With 5 rotating files, the log keeps at most about 5 MB.
	 */
	public static final int MAX_LOG_FILE_SIZE = 1024000;
	
	public static final String LOGGER_NAME = "e4uLog";
	
	public static final String BASE_FILE_NAME = "log";	//nome base del file
	
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms.
	 */
	public static final int DEFAULT_DISK_LOG_SESSION_DURATION = 1000 * 60 * 30; //30 min
	
	private static Logger logger;
	
	private static FileHandler handler;
	
	/**
	 * Se true i metodi di logging stampano anche sul logcat
	 */
	private static boolean usbLogEnabled;
	
	/**
	 * Se true scrive effettivamente su file
	 */
	private static boolean diskWritingEnabled;
	
	/**
	 * Durata di una sessione di logging su disco; se 0 infinito
	 */
	private static long duration;
	
	/**
	 * Tick di partenza della sessione
	 */
	private static long startTick;
	
	/**
	 * Path di base dove scrivere il file di log
	 */
	private static String baseLocation;
	
	public static boolean isDiskWritingEnabled() {
		return diskWritingEnabled;
	}
	
	public static boolean isUsbLogEnabled() {
		return usbLogEnabled;
	}
	
	public static void setUsbLogEnabled(boolean value) {
		LogBridge.usbLogEnabled = value;
	}
	
	public static synchronized void enableDiskWriting(long duration) {
		diskWritingEnabled = true;
		LogBridge.duration = duration;
		
		startTick = System.currentTimeMillis();
		
		initializeDiskLogger();
	}
	
	public static synchronized void disableDiskWriting() {		
		diskWritingEnabled = false;
		disposeDiskLogger();
	}
	
	public static void setBaseLocation(String baseLocation) {
		LogBridge.baseLocation = baseLocation;
	}
	
	public static String getDirectory() {
		// Falls back to the external storage root when no base location was set.
		if (baseLocation == null)
			return Environment.getExternalStorageDirectory().getAbsolutePath();

		else return baseLocation;
	}
	
	public static String getLocation() {
		return getDirectory() + "/" + BASE_FILE_NAME;
	}
	
	private static void initializeDiskLogger() {
		
		try {
			// Runs only while logger is null, so a second enableDiskWriting does not reopen the
			// file.
			if (logger == null && diskWritingEnabled) {
				logger = Logger.getLogger(LOGGER_NAME);
				// The pattern has no %g, so FileHandler appends a generation number, giving log.0
				// to log.4. true appends to existing files.
				handler = new FileHandler(getLocation(), MAX_LOG_FILE_SIZE, 5, true);
				
				CustomLogFormatter formatter = new CustomLogFormatter();
				handler.setFormatter(formatter);
				
				logger.addHandler(handler);
				logger.setUseParentHandlers(false);
			}
		}
		catch(IOException e) {
			
		}
	}
	
	private static void disposeDiskLogger() {
		if (logger != null) logger.removeHandler(handler);
		
		if (handler != null) {
			handler.flush();
			handler.close();
		}
		
		logger = null;
		handler = null;
	}
	
	/**
	 * A duration of 0 never expires. On expiry only the flag is cleared; the handler stays open
	 * until disableDiskWriting.
	 */
	private static void checkDuration() {
		if (duration == 0) return;
		if (System.currentTimeMillis() - startTick > duration) {
			diskWritingEnabled = false;
		}
	}
	
	/**
	 * Passa un messaggio informativo al log
	 * @param tag
	 * @param msg
	 */
	public static synchronized void i(String tag, String msg) {	
		// Always goes to logcat, whatever usbLogEnabled says, and never to disk.
		Log.i(tag, msg);
	}
	
	/**
	 * Passa un messaggio informativo al log
	 * @param o
	 * @param msg
	 */
	public static void d(Object o, String msg) {
		// The tag is the fully qualified class name. A null o throws NullPointerException.
		d(o.getClass().getName(), msg);
	}
	
	/**
	 * Passa un messaggio informativo al log
	 * @param msg
	 */
	public static synchronized void d(String msg) {
		String name = "NULL";
		try {
			// Index 3 picks a frame above this method to name the calling class. Which frame that
			// is depends on how many frames the runtime adds. On failure the tag stays "NULL".
			name = Thread.currentThread().getStackTrace()[3].getClassName();
		}
		catch (Exception e) {}
		
		d(name, msg);
	}
	
	/**
	 * Passa un messaggio informativo al log
	 * @param tag
	 * @param msg
	 */
	public static synchronized void d(String tag, String msg) {
		try {
			// Runs on every message, so a disposed logger is recreated while disk writing is
			// enabled. Errors are printed and never reach the caller.
			initializeDiskLogger();
			checkDuration();
			
			if (diskWritingEnabled) {
				logger.info(tag + ": " + msg);
			}
			
			if (usbLogEnabled) Log.d(tag, msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
