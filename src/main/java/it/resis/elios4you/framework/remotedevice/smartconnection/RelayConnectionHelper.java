/*
 * Opens a TCP connection to a device through relay servers. The host-and-port entry first asks a
 * bootstrap relay for a list of relays with "RelayList", while the address entry uses its one
 * relay as the list. Both pass the list to the private createConnection, which sends each relay in
 * turn a DevDiscover request naming the device's internal address, port and composite id. The
 * accepted socket stays open and passes to the caller, and every rejected or failed socket is
 * closed before the next relay is tried.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import it.resis.elios4you.framework.utilities.LogBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class RelayConnectionHelper {

    // FIELDS
    private static final int SOCKET_CREATION_TIMEOUT = 5000;
    /**
     * Applied with setSoTimeout, so each read gives up after 7000 ms, also on the socket handed
     * back to the caller.
     */
    private static final int SOCKET_RTX_TIMEOUT = 7000;


    // PUBLIC METHODS
    public static Socket createConnection(String relayServerAddress, int relayServerPort, String internalAddress, String port, String compositeDeviceId) {
        // If the relay list cannot be fetched, serversList is null and so is the result.
        InetSocketAddress[] serversList = getRelayServersList(relayServerAddress, relayServerPort);
        return createConnection(serversList, internalAddress, port, compositeDeviceId);
    }

    public static Socket createConnection(InetSocketAddress relayServerAddress, String internalAddress, String port, String compositeDeviceId) {
        // No list request is made here; only this relay is tried.
        InetSocketAddress[] serversList = new InetSocketAddress[]{ relayServerAddress };
        return createConnection(serversList, internalAddress, port, compositeDeviceId);
    }


    // PRIVATE METHODS
    private static Socket createConnection(InetSocketAddress[] relayServersList, String internalAddress, String port, String compositeDeviceId) {
        // Relays are tried in order. The first one that replies exactly "DevDiscoverResp[OK]" is
        // used. Any other reply or any I/O error moves on to the next relay, and null is returned
        // when none succeed, or when the service gave no list.
        if (relayServersList == null) return null;
        for (InetSocketAddress serverAddress : relayServersList) {
            // A fresh socket for each relay, because the previous one is closed when it fails.
            Socket socket = new Socket();
            try {
                socket.connect(serverAddress, SOCKET_CREATION_TIMEOUT);
                socket.setSoTimeout(SOCKET_RTX_TIMEOUT);

                InputStream readerStream = socket.getInputStream();
                OutputStream writerStream = socket.getOutputStream();
                // Takes the form "DevDiscover[internalAddress:port:compositeDeviceId]".
                String request = "DevDiscover[" + internalAddress + ":" + port + ":" + compositeDeviceId + "]";
                writerStream.write(request.getBytes());

                writerStream.flush();
                byte[] readerBuffer = new byte[2048];
                // Reads at most 1024 bytes in a single call. The unused buffer bytes stay zero,
                // and trim below removes them, because it strips every character up to U+0020.
                readerStream.read(readerBuffer, 0, 1024);

                String response = new String(readerBuffer);
                response = response.trim();
                // Any reply containing "ERR" triggers a second request on the same socket, with
                // the id left out.
                if (response.contains("ERR")) {
                    // retry without the device id
                    request = "DevDiscover[" + internalAddress + ":" + port + "]";
                    writerStream.write(request.getBytes());
                    writerStream.flush();
                    byte[] retryBuffer = new byte[2048];
                    readerStream.read(retryBuffer, 0, 1024);

                    response = new String(retryBuffer).trim();
                }

                LogBridge.d("RelayConnectionHelper", "*** createConnection() response: " + response);

                // After trimming, the reply must equal this text exactly; anything else closes the
                // socket and moves on to the next relay.
                if (response.equals("DevDiscoverResp[OK]")) {
                    LogBridge.d("RelayConnectionHelper", "*** createConnection() returns a socket");
                    // Waits 2000 ms before the socket is returned.
                    Thread.sleep(2000);
                    return socket;
                }
                closeQuietly(socket);
            } catch (InterruptedException E) {
                LogBridge.d("RelayConnectionHelper", "*** createConnection() InterruptedException: " + E.getMessage());
                closeQuietly(socket);
                // Restores the interrupt flag and stops trying further relays, so the method
                // returns null.
                Thread.currentThread().interrupt();
                break;
            } catch (SocketTimeoutException E) {
                LogBridge.d("RelayConnectionHelper", "*** createConnection() SocketTimeoutException: " + E.getMessage());
                closeQuietly(socket);
            } catch (IOException E) {
                LogBridge.d("RelayConnectionHelper", "*** createConnection() IOException: " + E.getMessage());
                closeQuietly(socket);
            }
        }

        LogBridge.d("RelayConnectionHelper", "*** createConnection() returns NULL");
        return null;
    }

    private static InetSocketAddress[] getRelayServersList(String relayServerAddress, int relayServerPort) {
        InetSocketAddress serverAddress = new InetSocketAddress(relayServerAddress, relayServerPort);
        return getRelayServersList(serverAddress);
    }

    /**
     * Expects one line such as "RelayListResp[a:1,b:2]", which yields a:1 and b:2. Host names are
     * lowercased along with the rest. Returns null on an I/O error or a malformed reply.
     */
    private static InetSocketAddress[] getRelayServersList(InetSocketAddress bootstrapRelayServerAddress) {
        Socket socket = new Socket();
        try {
            socket.connect(bootstrapRelayServerAddress, SOCKET_CREATION_TIMEOUT);
            socket.setSoTimeout(SOCKET_RTX_TIMEOUT);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            socket.getOutputStream().write("RelayList".getBytes());
            socket.getOutputStream().flush();
            String response = reader.readLine();
            // The bootstrap socket is used for one line only and is closed before the reply is
            // parsed.
            reader.close();
            socket.close();
            if (response == null) return null;

            // An empty list "RelayListResp[]" leaves "", whose entry has no port part; the index
            // throws, and the method returns null.
            response = response.toLowerCase()
                    .replace("relaylistresp[", "")
                    .replace("]", "");
            ArrayList<InetSocketAddress> serversList = new ArrayList<>();
            String[] serversStrings = response.split(",");
            for (String addressString : serversStrings) {
                String[] addressStringParts = addressString.split(":");
                // The host name is resolved here if possible, and no list entry is checked for
                // reachability.
                InetSocketAddress softServerAddress = new InetSocketAddress(addressStringParts[0], Integer.valueOf(addressStringParts[1]));
                serversList.add(softServerAddress);
            }
            return serversList.toArray(new InetSocketAddress[0]);
        } catch (IOException E) {
            closeQuietly(socket);
            return null;
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException E) {
            // Parse errors happen after the socket has already been closed, so there is nothing
            // left to close.
            return null;
        }
    }

    /**
     * Ignores close errors so that the failure paths can carry on to the next relay or return.
     */
    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
