/*
 * Finds a device on the local network by UDP broadcast and reports the address of the one whose
 * reply matches an identity text. Each public search binds local port 5003, sends a request to the
 * configured broadcast address and port, and starts a worker thread that reads replies until one
 * containing "HELLO" also contains the identity text, or until a receive times out. The caller
 * joins that thread and repeats the round up to maxAttempts times. The worker writes the shared
 * fields found, discoveredAddress and response, and the caller reads them after the join.
 * broadcastDiscoveryLock makes searches on one instance run one at a time, since they share these
 * fields and the socket.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import android.util.Log;

import it.resis.elios4you.Elios4youApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class DiscoveryHelper {

    // FIELDS
    private static final int MAX_ATTEMPTS = 5;
    /**
     * The receive timeout in milliseconds for one attempt. With the defaults, a search that gets
     * no reply at all returns null after about 5 × 3000 = 15000 ms.
     */
    private static final int DEVICE_DISCOVERY_TIMEOUT = 3000;
    // The broadcast address and port are settings (ConnectionConfiguration.getPreset), these values by default.
    private final String HOST = ConnectionConfiguration.getPreset(Elios4youApplication.getInstance(), "discoveryAddress", "255.255.255.255");
    /**
     * Parsed when the instance is built, so a non-numeric "discoveryPort" preset makes the
     * constructor throw NumberFormatException.
     */
    private final int PORT = Integer.parseInt(ConnectionConfiguration.getPreset(Elios4youApplication.getInstance(), "discoveryPort", "5002"));

    /**
     * Held for a whole search by both methods, so two searches on one instance never share the
     * socket or the result fields at the same time.
     */
    private final Object broadcastDiscoveryLock = new Object();
    private String discoveredAddress = null;
    private String response = null;
    /**
     * Each worker sets this to false when it starts and to true on a match; the caller checks it
     * after join to stop retrying.
     */
    private boolean found = false;
    /**
     * A new socket is created for each search and closed in its finally block.
     */
    private DatagramSocket requestSocket = null;


    // PUBLIC METHODS
    public PartialIdentityDiscoveryResult lanDiscoveryWithPartialIdentity(String devicePartialIdentity) {
        // Uses the defaults of 5 attempts and 3000 ms per receive.
        return lanDiscoveryWithPartialIdentity(devicePartialIdentity, MAX_ATTEMPTS, DEVICE_DISCOVERY_TIMEOUT);
    }

    /**
     * Matching is a case-insensitive substring test, so a partial identity "ab1" accepts the reply
     * "HELLO AB123". Returns null for a null identity, when no attempt matches, or on any
     * exception.
     */
    public PartialIdentityDiscoveryResult lanDiscoveryWithPartialIdentity(final String devicePartialIdentity, int maxAttempts, final int deviceDiscoverydTimeoutMs) {

        if (devicePartialIdentity == null) return null;

        synchronized (broadcastDiscoveryLock) {
            final PartialIdentityDiscoveryResult discoveryResult = new PartialIdentityDiscoveryResult();

            try {
                Log.d("DISCOVERY", "Thread STARTED");

                // The request carries no identity, so any device may answer; the filtering is done
                // on the replies.
                String request = "Elios4you";
                byte[] sendData = request.getBytes();
                InetAddress host = InetAddress.getByName(HOST);
                final DatagramPacket requestPacket = new DatagramPacket(sendData, sendData.length, host, PORT);

                // Replies are received on this fixed port; if it is already bound, the constructor
                // throws and the method returns null.
                requestSocket = new DatagramSocket(5003);
                // The timeout applies to each receive call, so a steady flow of non-matching
                // replies keeps one attempt running past the timeout.
                requestSocket.setSoTimeout(deviceDiscoverydTimeoutMs);

                for (int i = 0; i < maxAttempts; i++) {
                    // Started just before the request is sent and joined right after, so each
                    // attempt blocks the caller until a match or a receive timeout.
                    Thread discoveryThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] receiveData = new byte[64];
                                DatagramPacket responsePacket = new DatagramPacket(receiveData, receiveData.length);
                                responsePacket.setLength(receiveData.length);
                                found = false;

                                // Normalizes the search text: a value such as "\"AB12\" " becomes
                                // "ab12".
                                String sDevicePartialIdentity = devicePartialIdentity.toLowerCase().trim();
                                sDevicePartialIdentity = sDevicePartialIdentity.replace("\"", "");
                                do {
                                    requestSocket.receive(responsePacket);
                                    // Only the received length is decoded, and replies longer than
                                    // 64 bytes are cut to 64.
                                    response = new String(receiveData, 0, responsePacket.getLength());
                                    // This test is case-sensitive on the raw reply, while the
                                    // identity test below runs on lowercased text.
                                    if (response.contains("HELLO")) {
                                        discoveredAddress = responsePacket.getAddress().getHostAddress();
                                        String responseAddress = response.trim().toLowerCase();
                                        if (responseAddress.toLowerCase().contains(sDevicePartialIdentity.toLowerCase())) {
                                            Log.d("DISCOVERY", String.format("FOUND %s (%s)", responseAddress, discoveredAddress));
                                            found = true;
                                            // "HELLO AB123" becomes "hello ab123", then "ab123",
                                            // then "AB123".
                                            discoveryResult.identity = responseAddress.toLowerCase().replace("hello ", "").toUpperCase();
                                            discoveryResult.address = discoveredAddress;
                                        } else {
                                            Log.d("DISCOVERY", String.format("BAD SERIAL %s (%s)", responseAddress, discoveredAddress));
                                        }
                                    } else {
                                        Log.d("DISCOVERY", String.format("BAD RESPONSE: %s", response));
                                    }
                                } while (!found);
                            } catch (SocketTimeoutException e) {
                                Log.d("DISCOVERY", "Receive TIMEOUT");
                            } catch (Exception e) {
                                Log.d("DISCOVERY", "Thread exception: " + e.getMessage());
                            }
                        }
                    });

                    Log.d("DISCOVERY", String.format("SEARCHING %s", request));
                    discoveryThread.start();
                    requestSocket.send(requestPacket);
                    discoveryThread.join();
                    Log.d("DISCOVERY", "Thread JOINED");
                    if (found) break;
                }

                // Returns null after every attempt has failed, without distinguishing a timeout
                // from a bad reply.
                if (!found) {
                    Log.d("DISCOVERY", "NOT found");
                    return null;
                } else {
                    return discoveryResult;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (requestSocket != null) requestSocket.close();
            }

            return null;
        }
    }

    /**
     * Uses the defaults of 5 attempts and 3000 ms per receive.
     */
    public String lanDiscovery(String deviceIdentity) {
        return lanDiscovery(deviceIdentity, MAX_ATTEMPTS, DEVICE_DISCOVERY_TIMEOUT);
    }

    /**
     * Returns the sender's IP address as text for the first "HELLO" reply that contains the full
     * identity, ignoring case and double quotes. Returns null for a null identity, no match, or
     * any exception.
     */
    public String lanDiscovery(final String deviceIdentity, int maxAttempts, final int deviceDiscoverydTimeoutMs) {

        if (deviceIdentity == null) return null;

        synchronized (broadcastDiscoveryLock) {

            try {
                Log.d("DISCOVERY", "Thread STARTED");

                // The identity is appended after a space, so for an identity XYZ the request reads
                // "Elios4you XYZ".
                String request = "Elios4you " + deviceIdentity;
                byte[] sendData = request.getBytes();
                InetAddress host = InetAddress.getByName(HOST);
                final DatagramPacket requestPacket = new DatagramPacket(sendData, sendData.length, host, PORT);

                requestSocket = new DatagramSocket(5003);
                requestSocket.setSoTimeout(deviceDiscoverydTimeoutMs);

                for (int i = 0; i < maxAttempts; i++) {
                    Thread discoveryThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] receiveData = new byte[64];
                                DatagramPacket responsePacket = new DatagramPacket(receiveData, receiveData.length);
                                responsePacket.setLength(receiveData.length);
                                found = false;

                                String sDeviceIdentity = deviceIdentity.toLowerCase().trim();
                                sDeviceIdentity = sDeviceIdentity.replace("\"", "");
                                do {
                                    requestSocket.receive(responsePacket);
                                    response = new String(receiveData, 0, responsePacket.getLength());
                                    if (response.contains("HELLO")) {
                                        discoveredAddress = responsePacket.getAddress().getHostAddress();
                                        String responseAddress = response.trim().toLowerCase();
                                        if (responseAddress.toLowerCase().contains(sDeviceIdentity.toLowerCase())) {
                                            Log.d("DISCOVERY", String.format("FOUND %s (%s)", responseAddress, discoveredAddress));
                                            found = true;
                                        } else {
                                            Log.d("DISCOVERY", String.format("BAD SERIAL %s (%s)", responseAddress, discoveredAddress));
                                        }
                                    } else {
                                        Log.d("DISCOVERY", String.format("BAD RESPONSE: %s", response));
                                    }
                                } while (!found);
                            } catch (SocketTimeoutException e) {
                                Log.d("DISCOVERY", "Receive TIMEOUT");
                            } catch (Exception e) {
                                Log.d("DISCOVERY", "Thread exception: " + e.getMessage());
                            }
                        }
                    });

                    Log.d("DISCOVERY", String.format("SEARCHING %s", request));
                    discoveryThread.start();
                    requestSocket.send(requestPacket);
                    discoveryThread.join();
                    Log.d("DISCOVERY", "Thread JOINED");
                    if (found) break;
                }

                // No match falls through to the final return null.
                if (!found) {
                    Log.d("DISCOVERY", "NOT found");
                } else {
                    return discoveredAddress;
                }
            } catch (Exception ex) {
            } finally {
                // Runs on every path, including the early return, so port 5003 is released for the
                // next search.
                if (requestSocket != null) requestSocket.close();
            }

            return null;
        }
    }

    // HELPERS
    public class PartialIdentityDiscoveryResult {
        /**
         * Holds the sender's IP address of the matching reply, and in identity the reply text with
         * "hello " removed, in upper case.
         */
        public String address;
        public String identity;
    }
}
