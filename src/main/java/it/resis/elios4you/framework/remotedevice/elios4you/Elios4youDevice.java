/*
 * Wraps an Elios4you unit as a remote device. One command helper is both the reader and the writer
 * of the dynamic configuration, and it is also the device's command channel. Status,
 * historical-data and device-info collectors are registered under fixed keys. Connecting and
 * disconnecting pass through to the base class and then start or stop the configuration. The
 * compatibility check compares the unit's module firmware versions with minimum versions listed in
 * asset files for its hardware mark.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import android.content.Context;

import it.resis.elios4you.framework.data.IDataBase;
import it.resis.elios4you.framework.devices.Configuration;
import it.resis.elios4you.framework.devices.IConfigurable;
import it.resis.elios4you.framework.devices.IDynamicConfiguration;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.HardwareCompatibility;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.net.ConnectException;
import java.util.HashMap;

/**
 * Represents a remotely accessible Elios4you device.
 */
public class Elios4youDevice extends RemoteDevice implements IConfigurable {

	public static final String TAG = "Elios4youDevice";
	protected volatile Elios4youConfiguration configuration = null;
	protected volatile Elios4youCommandHelper e4yCommandHelper;


	@Override
	public IDynamicConfiguration getConfiguration() {
		
		return configuration;
	}

	@Override
	public void dispose() {
		// Only stops the configuration; it does not call the base class disconnect.
		configuration.stop();

	}

	public Elios4youDevice(Context context, LocalSettings localSettings, IDataBase dataBase) {
		super(context);

		this.staticConfiguration = new Configuration();

		// Built before the configuration because the configuration needs it as both reader and
		// writer, so every configuration read or write goes over this helper.
		e4yCommandHelper = new Elios4youCommandHelper(this);

		configuration = new Elios4youConfiguration();
		configuration.setReader(e4yCommandHelper);
		configuration.setWriter(e4yCommandHelper);

		// Collectors are stored by key in the inherited map, so other code finds them by name.
		StatusDSC statusCollector = new StatusDSC(this, dataBase, localSettings);
		this.dataCollectors.put("status", statusCollector);
		this.dataCollectors.put("historicalData", new HistoricalDataCollector(this, dataBase));
		this.dataCollectors.put("deviceInfo", new DeviceInfoCollector(this));

	}

	/*
	 * Signature identifying this device type.
	 */
	@Override
	public String getSignature() {
		return "elios4you";

	}

	/*
	 * @see it.resis.elios4you.framework.remotedevice.RemoteDevice#disconnect()
	 */
	@Override
	public void disconnect() {
		super.disconnect();
		// Runs after the base disconnect, so the configuration is stopped once the link is down.
		configuration.stop();
	}

	@Override
	public void connect() {
		super.connect();
		// Runs after the base connect, so the configuration starts only once the link is up.
		configuration.start();
	}

	/*
	 * @see it.resis.elios4you.framework.remotedevice.RemoteDevice#
	 * getCommandHelper()
	 */
	@Override
	public CommandHelper getCommandHelper() {
		return e4yCommandHelper;
	}

	/*
	 * @see
	 * it.resis.elios4you.framework.remotedevice.RemoteDevice#getCompatibility()
	 */
	@Override
	public HardwareCompatibility getCompatibility(Context context) throws ConnectException {
		DeviceInfo info = e4yCommandHelper.getDeviceInfo();
		HardwareInfo hardwareInfo = e4yCommandHelper.getHardwareInfo();

		// A missing hardware info or an empty hardware mark is reported as a failed connection,
		// not as unknown hardware.
		if (hardwareInfo == null)
			throw new ConnectException();
		
		if (hardwareInfo.getHardwareMark().isEmpty())
			throw new ConnectException();
		
		String hwRevision = hardwareInfo.getHardwareMark();

		// retrieve the TOP and BOTTOM versions from the relations contained in
		// the asset file.
		HashMap<String, FirmwareFile> relations = null;
		// Both a lookup exception and a null result mean no TOP/BOTTOM entry exists for this
		// hardware mark, and both give UNKNOWN_HARDWARE.
		try {
			relations = Firmware.getFirmwareUpdateAssetFiles(context, hwRevision, new String[] { "TOP", "BOTTOM" });
		} catch (FirmwareUpdateException ex) {
			LogBridge.d("FIRMWARE", "RELATIONS.DAT item not found!");
			return HardwareCompatibility.UNKNOWN_HARDWARE;

		}
		if (relations == null) {
			LogBridge.d("FIRMWARE", "RELATIONS.DAT item not found!");
			return HardwareCompatibility.UNKNOWN_HARDWARE;
		}

		// Either module alone can fail the check: a top module older than the TOP minimum gives
		// NOT_COMPATIBLE even when the bottom module meets its minimum.
		if (info.getTopModuleVersionSignature().IsLessThan(relations.get("TOP").getVersionSignature()))
			return HardwareCompatibility.NOT_COMPATIBLE;

		if (info.getBottomModuleFirmwareVersionSignature().IsLessThan(relations.get("BOTTOM").getVersionSignature()))
			return HardwareCompatibility.NOT_COMPATIBLE;

		return HardwareCompatibility.COMPATIBLE;

	}

	@Override
	public String getConfigurationContextName() {
		return "Elios4youDevice";
	}

}
