/*
 * Asks a device to reset its Wi-Fi module: it sends "RESET_WIFI" over UDP from local port 5003 to
 * port 5002 at the internal address, then reads replies until one echoes "RESET_WIFI" for the
 * right device or 2000 ms have passed. Returns true only when such a reply arrived.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import it.resis.elios4you.framework.utilities.LogBridge;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class ResetHelper {

    // FIELDS
    private static final int TIMEOUT = 2000;


    // PUBLIC METHODS
    public static boolean resetWiFiModule(String internalAddress, String serialNumber) {

        // Kept outside the try so the catch block can close it.
        DatagramSocket receiverSocket = null;
        try {
            byte[] responseData = new byte[64];
            byte[] requestData = "RESET_WIFI".getBytes();
            InetAddress deviceAddress = InetAddress.getByName(internalAddress);
            receiverSocket = new DatagramSocket(5003);
            DatagramPacket heloPacket = new DatagramPacket(requestData, requestData.length, deviceAddress, 5002);
            // The same 2000 ms value limits each receive and the whole wait.
            receiverSocket.setSoTimeout(TIMEOUT);
            receiverSocket.send(heloPacket);

            boolean resetEnded = false;
            DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length);
            long startTime = System.currentTimeMillis();
            long currentTime = startTime;

            do {
                currentTime = System.currentTimeMillis();
                // The wall-clock deadline is checked before each receive, so the loop ends after
                // 2000 ms even if non-matching replies keep arriving.
                if ((currentTime - startTime) >= TIMEOUT) break;

                // Restores the full length, because each receive shrinks it to the size of the
                // last packet.
                responsePacket.setLength(responseData.length);
                try {
                    receiverSocket.receive(responsePacket);
                } catch (SocketTimeoutException ex) {
                }

                String response = new String(responseData, 0, responsePacket.getLength());
                if (response.contains("RESET_WIFI")) {
                    if (serialNumber != null) {
                        // Splits at the first space: "RESET_WIFI ab12" gives the serial "ab12",
                        // compared ignoring case. A reply with no space makes the index throw, and
                        // the method returns false.
                        String[] responseItems = response.split(" ", 2);
                        if (responseItems[1].toLowerCase().equals(serialNumber.toLowerCase())) {
                            resetEnded = true;
                        }
                    } else {
                        // With no serial given, an echo from any device counts.
                        resetEnded = true;
                    }
                }
            } while (!resetEnded);

            receiverSocket.close();
            if (resetEnded) {
                LogBridge.d("ResetHelper", "Remote device reset: " + responsePacket.getAddress().getHostAddress());
            } else {
                LogBridge.d("ResetHelper", "Remote device reset: FAILED");
            }

            return resetEnded;
        } catch (Exception e) {
            if (receiverSocket != null) {
                receiverSocket.close();
            }
        }

        return false;
    }
}
