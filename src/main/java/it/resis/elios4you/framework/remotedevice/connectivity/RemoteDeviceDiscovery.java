/*
 * Starts a background scan of the local subnet. The own address and the prefix length give the
 * first and last host addresses, which are passed with the own address to a SmartDiscoveryTask.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

import it.resis.elios4you.framework.network.NetInfo;
import it.resis.elios4you.framework.network.SmartDiscoveryTask;

public final class RemoteDeviceDiscovery {

	private NetInfo netInfo;
	
	private long network_ip;
	private long network_start = 0;
	private long network_end = 0;
	
	public RemoteDeviceDiscovery(NetInfo netInfo) {
		this.netInfo = netInfo;
	}
	
	public void startAsyncScan() {
		
		network_ip = NetInfo.getUnsignedLongFromIp(netInfo.ip);
		int shift = (32 - netInfo.cidr); //(shift=8,network=192.168.1) (shift=16,network=192.168)
		
		// Below /31 the network and broadcast addresses are skipped. With cidr 24, shift is 8, so
		// the range runs from base+1 to base+254; /31 and /32 keep every address.
		if (netInfo.cidr < 31) {
			network_start = (network_ip >> shift << shift) + 1;
			network_end = (network_start | ((1<<shift) - 1)) - 1;
		}
		else {
			network_start = (network_ip >> shift << shift);
			network_end = (network_start | ((1<<shift) - 1));
		}
		
		// Wi-Fi Smart Discovery Task
		SmartDiscoveryTask discoveryTask = new SmartDiscoveryTask();
		discoveryTask.setNetwork(network_ip, network_start, network_end);
		
		discoveryTask.execute();
	}
}
