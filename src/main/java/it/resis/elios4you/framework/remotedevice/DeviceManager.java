/*
 * Keeps one shared Elios4youDevice for the whole process in static fields and wraps start, stop
 * and teardown around it. initialize must run first, because getRemoteDevice builds the device
 * lazily from the context, settings and database stored there. Creation uses double-checked
 * locking on the class monitor. The synchronized static methods hold that same monitor, so
 * creation, start, stop and dispose never overlap. The UIThreadSafe variants only hand the
 * blocking work to a new thread and return at once.
 */
package it.resis.elios4you.framework.remotedevice;

import android.content.Context;

import it.resis.elios4you.framework.data.IDataBase;
import it.resis.elios4you.framework.devices.IConfigurable;
import it.resis.elios4you.framework.devices.IDynamicConfiguration;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youDevice;

public class DeviceManager {
	
	public static final String TAG = "DeviceManager";
	
	private static Context context;
	private static IDataBase database;
	private static LocalSettings settings;
	/**
	 * Volatile so that a thread reading it outside the lock in getRemoteDevice sees a fully built
	 * device.
	 */
	private static volatile Elios4youDevice remoteDevice;
	
	public static void initialize(Context context, IDataBase database, LocalSettings settings) {
		DeviceManager.context = context;
		DeviceManager.database = database;
		DeviceManager.settings = settings;
	}
	
	public static Elios4youDevice getRemoteDevice() {
		
		Elios4youDevice device = remoteDevice;
		if (device == null) {
			synchronized (DeviceManager.class) {
				device = remoteDevice;
				if (device == null) {
					device = new Elios4youDevice(context, settings, database);
					remoteDevice = device;
				}
			}
		}
		
		return device;
	}
	
	public static IConfigurable getConfigurableDevice() {
		return DeviceManager.getRemoteDevice();
	}
	
	public static IDynamicConfiguration getDeviceConfiguration() {
		return getConfigurableDevice().getConfiguration();
	}
	
	public static void stopRemoteDeviceUIThreadSafe() {
		Thread th = new Thread() {
			public void run() {
				DeviceManager.stopRemoteDevice();
			}
		};
		th.start();
	}
	
	public synchronized static void stopRemoteDevice() {
		
		try {
			// Reads the field directly, so stopping never creates a device that does not exist
			// yet.
			if (null != remoteDevice) {
				remoteDevice.disconnect();
			}
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	
	public static void startRemoteDeviceUIThreadSafe() {
		Thread th = new Thread() {
			public void run() {
				try {
					DeviceManager.startRemoteDevice();
				}
				catch(Exception exc) {
					exc.printStackTrace();
				}
			}
		};
		th.start();
	}
	
	public synchronized static void startRemoteDevice() {
		
		try {
			// A running device is disconnected first, so connect always starts from a new link.
			if (getRemoteDevice().isRunning()) {
				getRemoteDevice().disconnect();
			}
			
			getRemoteDevice().connect();
			
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	
	public synchronized static void dispose() {
		
		if ( remoteDevice != null ) {
			remoteDevice.disableDataCollectors();
	    	remoteDevice.disconnect();
	    	remoteDevice.dispose();
	    	// Cleared so that the next getRemoteDevice call builds a new device.
	    	remoteDevice = null;
	    }
	}

}
