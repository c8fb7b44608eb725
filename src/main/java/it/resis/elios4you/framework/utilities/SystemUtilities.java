/*
 * Builds a device identifier from hashes of the telephony and Android IDs, formats integers as
 * dash-separated hex groups, and lists Build fields as text that can also be written to a file. It
 * also forces software rendering on an ImageView.
 */
package it.resis.elios4you.framework.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Classe per utilities di sistema
 *
 */
public class SystemUtilities {
	
	/**
	 * Ritorna un identificativo derivato dall'indentificativo del rumero telefonico e l'identificativo android
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
	    final String deviceId = getUniqueID(context);
	    
	    if (deviceId == null) {
	    	return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	    }
	    else {
	    	return deviceId;
	    }
	}
	
	private static String getUniqueID(Context context) {
		// This default stays if the telephony lookup throws, and the finally block also swaps a
		// null result for it.
		String telephonyId = "NoTelephonyId";
		
		try {
			telephonyId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		catch (Exception e) {} 
		finally {
			if (telephonyId == null) {
				try {
					telephonyId = "NoTelephonyId";
				}
				catch (Exception e) {
					
				}
			}
		}
		
		String androidId = "";
		
		try {
			androidId = "NoAndroidId";
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
			
		}
		finally {
			if (androidId == null) {
				androidId = "NoAndroidId";
			}
		}
		
		try {
			// Each hash becomes two groups of four hex digits, giving a result shaped like
			// xxxx-xxxx-xxxx-xxxx.
			return getStringIntegerHexBlocks(androidId.hashCode()) + "-" + getStringIntegerHexBlocks(telephonyId.hashCode());
		}
		catch (Exception e) {
			
		}
		
		// Reached only if formatting a hash throws.
		return "0000-0000-1111-1111";
	}
	
	/**
	 * Left-pads the hex to 8 digits and adds a dash every 4 from the right: 255 gives "ff", which
	 * pads to "000000ff", builds "-0000-00ff" and returns "0000-00ff"; -1 gives "ffff-ffff".
	 */
	public static String getStringIntegerHexBlocks(int value) {
		String myString = Integer.toHexString(value);
		
		char[] padding = new char[8 - myString.length()];
		Arrays.fill(padding, '0');
		
		myString = new String(padding) + myString;
		
		int j=0;
		String s = "";
		
		for(int i=myString.length() - 1; i >= 0; i--) {
			j++;
			// Each character is prepended while scanning from the right, so the dashes are counted
			// from the low-order end.
			s = myString.substring(i, i+1) + s;
			if (j == 4) {
				s = "-" + s;
				j = 0;
			}
		}
		
		//tolgo il primo carattere se è un trattino
		if (s.startsWith("-")) {
			// With exactly 8 digits, the loop always leaves a leading dash, which is removed here.
			s = s.substring(1, s.length());
		}
		
		return s;
	}
	
	public static String getSystemInformations() {
		
		String summary = ""; 
		
		// Each line ends with CRLF.
		summary += "Build.BOARD        : " + Build.BOARD 		+ "\r\n";
		summary += "Build.BOOTLOADER   : " + Build.BOOTLOADER   + "\r\n";
		summary += "Build.BRAND        : " + Build.BRAND        + "\r\n";
		summary += "Build.DEVICE       : " + Build.DEVICE       + "\r\n";
		summary += "Build.DISPLAY      : " + Build.DISPLAY      + "\r\n";
		summary += "Build.FINGERPRINT  : " + Build.FINGERPRINT  + "\r\n";
		summary += "Build.HARDWARE     : " + Build.HARDWARE     + "\r\n";
		summary += "Build.HOST         : " + Build.HOST         + "\r\n";
		summary += "Build.ID           : " + Build.ID           + "\r\n";
		summary += "Build.MANUFACTURER : " + Build.MANUFACTURER + "\r\n";
		summary += "Build.MODEL        : " + Build.MODEL        + "\r\n";
		summary += "Build.PRODUCT      : " + Build.PRODUCT      + "\r\n";
		summary += "Build.TAGS         : " + Build.TAGS         + "\r\n";
		summary += "Build.TIME         : " + Build.TIME         + "\r\n";
		summary += "Build.TYPE         : " + Build.TYPE         + "\r\n";
		summary += "Build.USER         : " + Build.USER         + "\r\n";
		
		return summary;
		
	}
	
	public static void createSystemInformationFile(String fileName) throws IOException {
        // The append flag is false, so an existing file is overwritten.
        FileWriter fw = new FileWriter(fileName, false);
        
        try {
            fw.write(getSystemInformations());
            fw.flush();
        } finally {
            fw.close();
        }
	}
	
	/*
	 * Forza il rendering software della ImageView
	 */
	@SuppressLint("InlinedApi")
	public static void setImageViewLayerType(ImageView imageView) {
		// setLayerType is available from API 11, so older devices and a null view are left
		// unchanged.
		if (Build.VERSION.SDK_INT >= 11) {
			if (imageView != null)
				imageView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
		}
	}

}
