package it.resis.elios4you.framework.network;

/**
 * Address of this device on the local network: ip in dotted form and the prefix length (cidr).
 */
public class NetInfo {

    public String ip;
    public int cidr;

    /**
     * "192.168.1.10" gives 3232235786.
     */
    public static long getUnsignedLongFromIp(String ipAddress) {
        String[] parts = ipAddress.split("\\.");
        long result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (Integer.parseInt(parts[i]) & 0xff);
        }
        return result;
    }

    /**
     * 3232235786 gives "192.168.1.10".
     */
    public static String getIpFromLongUnsigned(long ipAddress) {
        return ((ipAddress >> 24) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + (ipAddress & 0xff);
    }
}
