package it.resis.elios4you.framework.network;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads hardware (MAC) addresses from the ARP table of the system.
 */
public class HardwareAddress {

    public static final String NOMAC = "00:00:00:00:00:00";

    private static final String ARP_TABLE = "/proc/net/arp";

    /**
     * Returns the hardware address the ARP table holds for the ip, or NOMAC when there is none.
     * Table lines are: IP address, HW type, Flags, HW address, Mask, Device.
     */
    public static String getHardwareAddress(String ip) {
        String hardwareAddress = NOMAC;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(ARP_TABLE), 8 * 1024);
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && fields[0].equals(ip) && fields[3].matches("..:..:..:..:..:..")) {
                    hardwareAddress = fields[3];
                    break;
                }
            }
        } catch (IOException e) {
            // no ARP table: unknown address
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
            }
        }
        return hardwareAddress;
    }
}
