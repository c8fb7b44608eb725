/*
 * Searches the local subnet for a device that answers a UDP hello, and returns its address or
 * null. find computes the host range. It then either walks that range from the bottom or, when the
 * own address lies inside it, probes outward from it, alternating above and below with a 500 ms
 * pause between probes. Each candidate goes through checkRemoteDeviceIdentity, which can first
 * confirm the host by ARP or ping. verifyRemoteDeviceIdentity then sends the hello and matches the
 * reply. The pt_move field carries the scan direction between loop steps and between calls.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

import android.util.Log;

import it.resis.elios4you.framework.network.HardwareAddress;
import it.resis.elios4you.framework.network.HostBean;
import it.resis.elios4you.framework.network.NetInfo;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public final class RemoteDeviceSmartDiscovery {

	private static final String TAG = "DefaultDiscovery";
	private static final int DEFAULT_TIMEOUT_DISCOVER = 500;
	
	 /**
     * Direction of the next check in back and forth scanning: <p>
     * 1=downwards from the own address , <p>
     * 2=upwards from the own address
     */
	private int pt_move = 2;
	
	
	public String find(NetInfo netInfo, String deviceName, boolean reliableSearch) {
		
		String result = null;
		
		long network_start = 0;
		long network_end = 0;
		
		long network_ip = NetInfo.getUnsignedLongFromIp(netInfo.ip);
		int shift = (32 - netInfo.cidr); //(shift=8,network=192.168.1) (shift=16,network=192.168)
		
		if (netInfo.cidr < 31) {
			network_start = (network_ip >> shift << shift) + 1;
			network_end = (network_start | ((1<<shift) - 1)) - 1;
		}
		else {
			network_start = (network_ip >> shift << shift);
			network_end = (network_start | ((1<<shift) - 1));
		}
		
		// Number of addresses in the range, for example 254 for a /24. The loop below is bounded
		// by one fewer pass, because network_start is probed before it.
		long network_length = (int)(network_end - network_start + 1);
		
		Log.v(TAG, "start=" + NetInfo.getIpFromLongUnsigned(network_start) + 
				" (" + network_start + ")" + 
				", end=" + NetInfo.getIpFromLongUnsigned(network_end) + 
				" (" + network_end + ")" + 
				", length=" + network_length); 
		
		// lower pointer, moves down from the own address
		long down_address = network_ip;
		
		// If the own address is outside the range, each address is probed once from start to end
		// with no pause.
		if (down_address > network_end || down_address < network_start) {
			
			Log.i(TAG, "Sequencial scanning");
			
			// start from bottom
			long scan_address = network_start;
	        
	        while (scan_address <= network_end) {
	        	
        		result = checkRemoteDeviceIdentity(scan_address, deviceName, reliableSearch);
        		
        		if (result != null) {
        			return result;
        		}
        		
	        	scan_address++;
	        }
		}
		else {
		    
			Log.i(TAG, "Back and forth scanning");
			
			// upper pointer, moves up from the own address
			long up_address = down_address + 1;
		    
		    // check the first address of the segment
		    result = checkRemoteDeviceIdentity(network_start, deviceName, reliableSearch);
    		
    		if (result != null) {
    			return result;
    		}

		    // then continue searching device
		    int n = 0;
		    // Each pass probes one address, up to network_length - 1 passes.
		    while (n < (network_length - 1)) {
		    	
		    	// An interrupt between probes, or during the pause below, ends the search with
		    	// null.
		    	if (Thread.interrupted()) {
		    		return null;
		    	}
		        
		        // Once the lower pointer reaches network_start, which has already been probed, the
		        // scan only moves up; once the upper pointer passes network_end, it only moves
		        // down. find does not reset pt_move, so a later call starts in the direction the
		        // last one left, and a new object starts upward.
		        if (down_address <= network_start) {
		      	   pt_move = 2;
		        } else {
		          if (up_address > network_end) {
		        	  pt_move = 1;
		          }
		        }
		        
		        // check now
		        if(pt_move == 1) {
		        	
		        	// The first downward probe is the own address itself, since down_address
		        	// starts there.
		        	result = checkRemoteDeviceIdentity(down_address, deviceName, reliableSearch);
		        	
	        		if (result != null) {
	        			return result;
	        		}
		        	
		            down_address--;
		            pt_move = 2;
		       
		        } else if(pt_move == 2) {
		        	
		        	result = checkRemoteDeviceIdentity(up_address, deviceName, reliableSearch);
		        	
	        		if (result != null) {
	        			return result;
	        		}
		        	
		            up_address++;
		            pt_move = 1;
		        }
		        n++;
        		try {
        			Thread.sleep(DEFAULT_TIMEOUT_DISCOVER);
        		}
        		catch(InterruptedException iexc) {
        			return null;
        		}
		        
	        }
		}
		
		Log.v(TAG, "******* END");
		
		return null;
	}


	/**
	 * Probes a host in three steps: an ARP lookup, then a reachability check with a 500 ms
	 * timeout, then two more ARP lookups. Any hardware address other than the all-zero one, or a
	 * successful reachability check, returns the host. If every step fails, or an IOException
	 * occurs, it returns null.
	 */
	private HostBean checkHost(String ipAddress) {
		
		HostBean host = new HostBean();
		host.ipAddress = ipAddress;
		
		Log.e(TAG, "TESTING: " + ipAddress);
		
        InetAddress hostname;
		try {
			hostname = InetAddress.getByName(ipAddress);

		host.hardwareAddress = HardwareAddress.getHardwareAddress(ipAddress);
	    
        if (!"00:00:00:00:00:00".equals(host.hardwareAddress)) {
        	Log.e(TAG, "found using arp #1 " + ipAddress);
        	return host;
        }

        if (hostname.isReachable(DEFAULT_TIMEOUT_DISCOVER)) {
        	Log.e(TAG, "found using InetAddress ping " + ipAddress);
        	return host;
        }

        host.hardwareAddress = HardwareAddress.getHardwareAddress(ipAddress);
        if (!"00:00:00:00:00:00".equals(host.hardwareAddress)) {Log.e(TAG, "found using arp #2 " + ipAddress); return host;}

        host.hardwareAddress = HardwareAddress.getHardwareAddress(ipAddress);
        if (!"00:00:00:00:00:00".equals(host.hardwareAddress)) {Log.e(TAG, "found using arp #3 " + ipAddress); return host;}

	    
		} 
		catch (IOException e1) {
			return null;
		}
	    
	    return null;
	}
	
	
	/**
	 * With idRequired the host must first pass checkHost before the UDP check; otherwise the UDP
	 * check runs alone. In both cases the reply wait is 1500 ms.
	 */
	private String checkRemoteDeviceIdentity(long address, String deviceName, boolean idRequired) {

		String candidate = NetInfo.getIpFromLongUnsigned(address);
		
		if (idRequired) {
			HostBean host = checkHost(candidate);
			if (host != null) {
				if (verifyRemoteDeviceIdentity(host.ipAddress, deviceName, 1500)) {
					return host.ipAddress;
				}
			}
		}
		else {
			if ( verifyRemoteDeviceIdentity(candidate, deviceName, 1500)) {
				return candidate;
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Sends the label from local UDP port 5003 to port 5002 and waits timeout ms for a reply of up
	 * to 64 bytes. The reply must contain HELLO. When mConfirmReply is not null, the reply must
	 * also contain it, ignoring case, surrounding spaces and double quotes; for example, a reply
	 * HELLO Unit matches "unit". A timeout or any other exception gives false, including port 5003
	 * already being bound by another probe.
	 */
	public boolean verifyRemoteDeviceIdentity(String remoteAddress, String mConfirmReply, int timeout) {
		
		Log.v(TAG, "Identity check for " + remoteAddress);
		
		// result
		boolean result = false;
		
		// reply to discovery
		DatagramSocket mWiFiSocket=null;
		try {

			byte[] lmessage = new byte[64];
			byte[] label = "Elios4you".getBytes();

			/* init socket to send discovery */
			mWiFiSocket = new DatagramSocket(5003);

			/* Datagram packet to send messages */
			DatagramPacket lp = new DatagramPacket(label,label.length,InetAddress.getByName(remoteAddress),5002);

			mWiFiSocket.send(lp);

			mWiFiSocket.setSoTimeout(timeout);
			/* Datagram packet to receive messages */
			lp = new DatagramPacket(lmessage, lmessage.length);

			/* prepare socket to receive data */
			lp.setLength(lmessage.length);

			try {
				mWiFiSocket.receive(lp);
			} catch (SocketTimeoutException timeoutExc) {
				LogBridge.d(TAG, "host not responding to HELLO message");
				return false;
			} finally {
				mWiFiSocket.close();
			}

			/* get data from byte array */
			String tlabel = new String(lmessage, 0, lp.getLength());

			if (tlabel.contains("HELLO")) {

				result = ((mConfirmReply == null) || (tlabel.trim().toLowerCase().contains(mConfirmReply.toLowerCase().trim().replace("\"", ""))));

			}
		} catch (Exception e) {
			return false;
		} finally {
			if (mWiFiSocket != null) mWiFiSocket.close();
		}
		// result
		if (result) {
			LogBridge.d(TAG, "Identity confirmed");
		}
		else {
			LogBridge.d(TAG, "Identity NOT confirmed");
		}
		return result;
	}
}
