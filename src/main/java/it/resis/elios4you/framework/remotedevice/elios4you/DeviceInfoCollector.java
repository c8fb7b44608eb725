/*
 * Fetches device and hardware information from the remote device, stores four derived properties
 * in its own DataSet and merges them into the global data set. After the first fully successful
 * update it calls abortThread on the DataCollector base. The interval it reports to that base
 * through getSleepTime is 2000 ms.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.datacollector.IDataSetUpdater;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;

public class DeviceInfoCollector extends DataCollector implements IDataSetCollector {
	/* INTERNALS */
	private DataSet dataSet;
	private RemoteDevice remoteDevice;
	private static String TAG = "DeviceInfoCollector";
	private static final int THREAD_SLEEP_INTERVAL = 2000;
	
	/* CONSTRUCTOR */
	public DeviceInfoCollector(RemoteDevice remoteDevice){
		super(TAG);
		this.remoteDevice = remoteDevice;
		this.dataSet =  new DataSet();
	}
	
	/**
	 * Get the Data Set created
	 */
	@Override
	public DataSet getDataSet() {
		return dataSet;
	}
	
	@Override
	public void clear() {
		// Only the local DataSet is invalidated; properties already merged into the global data
		// set are left as they are.
		dataSet.invalidate();
		
	}
	@Override
	protected void update() {
		update(false);
	}
	
	@Override
	protected void update(boolean force) {
		// force is not consulted, so both overloads do the same work.
		try {
			// Any exception from these requests or from the property writes returns before
			// abortThread. The collector therefore stays active, and a later call repeats the
			// whole sequence.
			DeviceInfo deviceInfo = remoteDevice.getCommandHelper().getDeviceInfo();
			HardwareInfo hardwareInfo = remoteDevice.getCommandHelper().getHardwareInfo();
			
			dataSet.addProperty("e4u_hw_mark", hardwareInfo.getHardwareMark());
			dataSet.addProperty("e4u_top_version", deviceInfo.getTopModuleFirmwareVersionSequence());
			dataSet.addProperty("e4u_top_version_signature", deviceInfo.getTopModuleVersionSignature());
			dataSet.addProperty("e4u_bottom_version", deviceInfo.getBottomModuleFirmwareVersionSequence());
			
			// Add to the Global Data Set
			GlobalDataSet.getInstance().getDataSet().addSet(dataSet.getProperties());
			
			// The info only needs to be collected once
			super.abortThread();
			
			
		} catch (Exception e) {
			return;
		}
		
	}

	@Override
	protected long getSleepTime() {
		return THREAD_SLEEP_INTERVAL;
	}

	@Override
	public void updateDataSetUpdaters() {
		
	}

	@Override
	public void addDataSetUpdater(IDataSetUpdater aIDataSetUpdater) {
		
	}

}
