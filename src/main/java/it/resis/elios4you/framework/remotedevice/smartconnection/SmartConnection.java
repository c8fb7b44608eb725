/*
 * Opens the socket to the device on each connect call. The socket can go through a demo mode that
 * opens nothing, a link bound to the device's own Wi-Fi, a LAN socket to a static or discovered
 * address, or the relay service. connect reloads and validates the stored configuration and picks
 * the route. It then hands off to makeConnection, which builds the socket, sets the encryption
 * layer and publishes the connection type in the global data set. A static write lock and the
 * connecting flag make a second connect return while one is running. The time of the first failed
 * attempt can make later calls prefer the relay once failures have lasted over three seconds.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import it.resis.elios4you.activities.wizard.wifi.ConnectionHelper;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.remotedevice.connectivity.Security;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/******************************************************************************************
 * SmartConnection chooses between a direct, a LAN or a relayed socket connection
 * to the device, depending on configuration and network state.
 * 
 ******************************************************************************************/
public class SmartConnection extends SocketConnection {
	
    /**
     * Read timeout in milliseconds for LAN and direct sockets.
     */
    static final int SOCKET_SO_TIMEOUT_LOCAL= 5000;
    /**
     * Read timeout in milliseconds for relayed sockets.
     */
    static final int SOCKET_SO_TIMEOUT_RELAY= 10000;
    static final int SOCKET_CREATION_TIMEOUT = 3000;
    /**
     * Serves both as the window after the first failure before the relay is preferred and as the
     * connect timeout for local sockets, in milliseconds.
     */
    static final int CONNECTION_FAILED_TIMOUT = 3000;

    /**
     * Values published under "connection_type" in the global data set; VIRTUAL marks demo mode and
     * INTERNET a relayed socket.
     */
    public static final int CONNECTION_TYPE_NONE = 0;
    public static final int CONNECTION_TYPE_VIRTUAL = 1;
    public static final int CONNECTION_TYPE_DIRECT = 2;
    public static final int CONNECTION_TYPE_LOCAL = 3;
    public static final int CONNECTION_TYPE_INTERNET = 4;

    /**
     * These locks are static, so one lock guards the connecting flag of every SmartConnection;
     * connect checks and sets the flag under one write lock.
     */
    private static ReentrantReadWriteLock connectingLock = new ReentrantReadWriteLock();
    private static Lock lockReadConnecting = connectingLock.readLock();
    private static Lock lockWriteConnecting = connectingLock.writeLock();

    //
    // socket parameters and connection state
    //
    private int connectionType = CONNECTION_TYPE_NONE;
    private volatile boolean connecting = false;
    /**
     * When false, makeConnection ignores useProxy and every route opens a local socket to the
     * current address.
     */
    private boolean proxyConnectionEnabled = true;
    /**
     * Set by makeConnection: true after a relayed socket opens, false after a local one.
     */
    private boolean proxyConnected = false;
    /**
     * Chosen by connect for the current attempt and reset to false at the start of every non-demo
     * attempt.
     */
    private boolean useProxy = false;
    /**
     * Target of local sockets, filled from direct mode, the static address or LAN discovery; relay
     * routes leave it as it was.
     */
    private String address = "";
    private int port = 0;

    //
    // wifi manager
    //
    private WifiManager wifiManager = null;

    //
    // network binding status
    //
    private boolean networkBindingDone = false;
    /**
     * Static, so only one Wi-Fi callback stays registered for the process; held as Object and cast
     * back when unregistered.
     */
    private static Object networkCallback = null;

    //
    // discovery service
    //
    private DiscoveryHelper discoveryHelper;
    
    //
    // failed connection attempts
    //
	private int failedAttempts = 0;
    
    /**
     * Reads the flag under the shared read lock, so it waits while connect is testing and setting
     * it.
     */
    public boolean isConnecting() {
        lockReadConnecting.lock();
        try {
            return connecting;
        } finally {
            lockReadConnecting.unlock();
        }
    }

    /**
     * Called from the finally blocks of connect and makeConnection, so the flag is cleared even
     * when an exception is thrown.
     */
    protected void setConnecting(boolean connecting) {
        lockWriteConnecting.lock();
        try {
            this.connecting = connecting;
        } finally {
            lockWriteConnecting.unlock();
        }
    }

    /**
     * A tick of -1 means no failure recorded. The configuration loaded here is loaded again on
     * every connect, so later saved changes are picked up.
     */
    public SmartConnection(Context context) {
        super(context);
        discoveryHelper = new DiscoveryHelper();
        firstFailedConnectionTick = -1;
        configuration = new ConnectionConfiguration();
        configuration.loadFromSharedPreferences(context);
    }

    // returns true if elapsed time since first failed connection attempt is more than CONNECTION_FAILED_TIMOUT
    private boolean useAlternativeConnection() {
        // Example: a first failure at 10000 ms and a check at 13500 ms gives 3500 > 3000, so true;
        // with -1 it is false at any time.
        return firstFailedConnectionTick != -1 && (System.currentTimeMillis() - firstFailedConnectionTick) > SmartConnection.CONNECTION_FAILED_TIMOUT;
    }

    // set start time of failed connection
    private void setConnectionFailure() {
        // Keeps only the first failure time, so repeated failures do not restart the three-second
        // window.
        if (firstFailedConnectionTick == -1)
            firstFailedConnectionTick = System.currentTimeMillis();
    }

    // reset start time of failed connection
    private void resetConnectionFailure() {
        // Called after a successful connection, so the next connect goes back to preferring the
        // LAN.
        firstFailedConnectionTick = -1;
    }

    /**
     * Puts the phone on the device's Wi-Fi and, on Lollipop and later, routes the process's
     * traffic through Wi-Fi. If the current SSID does not contain the device identity, it asks
     * ConnectionHelper to join that network and clears networkBindingDone so the binding runs
     * again. Otherwise an earlier binding is kept. Every exception is printed and swallowed, so
     * connect goes on to makeConnection even when binding fails.
     */
    @SuppressLint("InlinedApi")
    private void bindToDirectWifiNetwork() {
        try {
            WifiInfo wifiInfo = ConnectionHelper.getActiveWiFiInfo(context);
            // A null WifiInfo skips the network switch and leaves the binding flag as it is.
            if (wifiInfo != null && (!wifiInfo.getSSID().contains(configuration.getDeviceIdentity()))) {
                networkBindingDone = false;
                //
                // force direct connection to E4U- device
                //
                ConnectionHelper.enableNetwork(context, configuration.getDeviceIdentity(), 60000);
                // let network stabilize
                Thread.sleep(1000);
            }
            //
            // if already done, skip
            //
            if (networkBindingDone)
                return;
            // Set before the binding steps, so a failure below is not retried until the SSID check
            // clears the flag again.
            networkBindingDone = true;
            //
            // on LOLLIPOP or later, bind the process to the Wi-Fi network when it becomes available
            //
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
                requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                // The previous callback is removed before the new one is stored, so at most one is
                // registered at a time.
                if (networkCallback != null)
                    connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
                ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Makes this Wi-Fi network the default for sockets the process opens
                        // afterwards.
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                };
                networkCallback = callback;
                // The request matches any network with Wi-Fi transport, not only the device's own.
                connectivityManager.registerNetworkCallback(requestBuilder.build(), callback);
                // let network stabilize
                Thread.sleep(2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the routes in a fixed order and stops at the first that applies: demo mode, direct
     * mode, mobile data, relay forced on, static IP, relay forced off with LAN discovery, and the
     * relay after three seconds of failures. Last comes LAN discovery, with the relay as fallback
     * when discovery finds nothing. A call made while another is connecting returns at once
     * without error. Invalid settings raise ConfigurationException, and socket failures raise
     * ConnectionException.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void connect() throws ConfigurationException, ConnectionException, DeviceIdentityException {

        //
        // prevent parallel connections
        //
        lockWriteConnecting.lock();
        try {
            // Test and set happen under one write lock, so two threads cannot both see false and
            // go on.
            if (connecting)
                return;

            //
            // keep busy until method unwinds
            //
            connecting = true;
        } finally {
            lockWriteConnecting.unlock();
        }
        
        try {
            //
            // check if in demo mode
            //
            if (GlobalDataSet.getInstance().getDataSet().getBoolean("demoMode")) {
                // Demo mode opens no socket and leaves the state unchanged; the outer finally
                // still clears the connecting flag.
                GlobalDataSet.getInstance().getDataSet().addProperty(
                        "connection_type", CONNECTION_TYPE_VIRTUAL);
                return;
            }

            state = ConnectionState.CONNECTING;
            useProxy = false;

            // This block only logs network state and caches the WifiManager; any exception in it
            // is printed and ignored.
            try {
                if (!Connectivity.isConnected(context))
                    LogBridge.d(this, "*** Device is NOT connected");
                if (Connectivity.isConnectedMobile(context))
                    LogBridge.d(this, "*** Device is connected on mobile network");
                switch (Connectivity.getNetworkInfo(context).getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        LogBridge.d(this, "*** Device connectivity TYPE=TYPE_MOBILE");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        LogBridge.d(this, "*** Device connectivity TYPE=TYPE_WIFI");
                        break;
                    default:
                        LogBridge.d(this, "*** Device connectivity TYPE=<<other>>");
                        break;
                }
                if (Connectivity.isConnectedWifi(context)) {
                    if (wifiManager == null) {
                        wifiManager = (WifiManager) context.getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo == null) {
                            LogBridge.d(this, "*** Device WiFi info is null");
                        } else {
                            LogBridge.d(this, "*** Device WiFi name is '" + wifiInfo.getSSID() + "'");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //
            // read configuration parameters
            //
            try {
                // Reloaded on each call so values saved since, such as a relay app id or cached
                // relay address, are used.
                configuration.loadFromSharedPreferences(context);
                LogBridge.d(this, configuration.listAllParameters());
                port = configuration.getDevicePort();
                if (configuration.getDeviceIdentity() == null
                        || configuration.getDeviceIdentity().isEmpty())
                    throw new ConfigurationException("Invalid device identity");
                //
                // validate parameters
                //
                if (configuration.getUseStaticIp()) {
                    if (!SocketConnection.validateIp(configuration.getStaticAddress()))
                        throw new ConfigurationException("Invalid static device address");
                }
            } catch (ConfigurationException e) {
                LogBridge.d(this, "*** Invalid configuration: " + e.getMessage());
                // A ConfigurationException passes through unchanged; any other failure while
                // reading becomes a generic ConfigurationException.
                throw e;
            } catch (Exception e) {
                LogBridge.d(this, "*** Invalid configuration: " + e.getMessage());
                throw new ConfigurationException("Invalid connect configuration");
            }

            //
            // check if direct connection is required
            //
            if (configuration.isDirectMode()) {
                LogBridge.d(this, "*** SmartConnection choose DIRECT MODE");
                // Direct mode always uses a local socket to the configured direct address, after
                // binding to the device's Wi-Fi.
                address = configuration.getDirectModeAddress();
                connectionType = CONNECTION_TYPE_DIRECT;
                useProxy = false;
                bindToDirectWifiNetwork();
                makeConnection();
                return;
            }

            //
            // check if the only possible strategy is relayed connection
            //
            if (Connectivity.isConnectedMobile(context)) {
                LogBridge.d(this, "*** SmartConnection choose MOBILE");
                connectionType = CONNECTION_TYPE_INTERNET;
                useProxy = true;
                makeConnection();
                return;
            }
            if (configuration.getRelayMode().equals("on")) {
                LogBridge.d(this, "*** SmartConnection choose FORCED RELAY");
                connectionType = CONNECTION_TYPE_INTERNET;
                useProxy = true;
                makeConnection();
                return;
            }

            //
            // try fixed ip connection first
            //
            if (configuration.getUseStaticIp()) {
                connectionType = CONNECTION_TYPE_LOCAL;
                address = configuration.getStaticAddress();
                // Example: with relay mode "off" the static address is always used. With any other
                // mode, a first failure at 10000 ms and a retry at 13500 ms sends this attempt
                // through the relay. connectionType stays LOCAL, and makeConnection overwrites the
                // published type on relay success.
                if (configuration.getRelayMode().equals("off") || !useAlternativeConnection()) {
                    //
                    // use LAN connection
                    //
                    LogBridge.d(this, "*** SmartConnection choose LAN (STATIC)");
                } else {
                    //
                    // try relayed connection instead
                    //
                    LogBridge.d(this, "*** SmartConnection choose RELAY (STATIC)");
                    useProxy = true;
                }
                makeConnection();
                return;
            }

            //
            // check if the service should user local connection for every attempt
            //
            if (configuration.getRelayMode().equals("off")) {
                //
                // force lan connection for every attempt
                //
                LogBridge.d(this, "*** SmartConnection choose FORCED LAN (DHCP)");
                // Discovery takes the identity without its "E4U-" prefix. With the relay turned
                // off, a null result ends the attempt with no fallback, and this throw records no
                // failure time.
                address =
                        discoveryHelper.lanDiscovery(configuration.getDeviceIdentity().replace("E4U-", ""));
                if (address == null)
                    throw new ConnectionException("DISCOVERY: Can't find serial "
                            + configuration.getDeviceIdentity());
                connectionType = CONNECTION_TYPE_LOCAL;
                //
                // try direct connection
                //
                makeConnection();
                return;
            }

            //
            // use DHCP and relaying on failure
            //
            // check when first failed connection attempt happened; if elapsed time is more than timeout, try relaying as first choice
            if (useAlternativeConnection()) {
                //
                // use relayed connection as first choice
                //
                LogBridge.d(this, "*** SmartConnection choose RELAY (FIRST AVAILABLE)");
                // Discovery is skipped here. A successful relay connect resets the failure time,
                // so the next call tries LAN discovery first again.
                connectionType = CONNECTION_TYPE_INTERNET;
                useProxy = true;
                makeConnection();
                return;
            }
            //
            // try direct connection as first choice
            //
            address = discoveryHelper.lanDiscovery(configuration.getDeviceIdentity().replace("E4U-", ""));
            // A failed discovery records no failure time; the relay is tried in the same call
            // instead.
            if (address == null) {
                LogBridge.d(this, "*** SmartConnection lan discovery returned NULL!");
                LogBridge.d(this, "*** SmartConnection choose RELAY (FIRST AVAILABLE, FAILED DISCOVERY)");
                connectionType = CONNECTION_TYPE_INTERNET;
                useProxy = true;
            } else {
                LogBridge.d(this, "*** SmartConnection lan discovery returned " + address);
                LogBridge.d(this, "*** SmartConnection choose LAN (FIRST AVAILABLE)");
                connectionType = CONNECTION_TYPE_LOCAL;
                useProxy = false;
            }
            makeConnection();

        } finally {
            // Runs on every exit, including the demo return and thrown exceptions.
            setConnecting(false);
        }
    }

    // calls the connection service
    private void makeConnection() throws ConnectionException {
        // Opens the socket for the chosen route, secures or probes it and sets the state to
        // CONNECTED. An IOException sets DISCONNECTED, records the first failure time, counts the
        // attempt and is rethrown wrapped in ConnectionException. The finally block clears the
        // connecting flag.
        try {
            // A random five-character relay app id is created once and saved, so later relay
            // connections reuse it.
            if (configuration.getRelayAppId() == null || configuration.getRelayAppId().isEmpty()) {
                configuration.setRelayAppId(Utilities.getRandomString(5));
                configuration.saveToSharedPreferences(context);
            }
            // Published before connecting; a relayed socket overwrites it with INTERNET below,
            // which changes the value for the static IP route.
            GlobalDataSet.getInstance().getDataSet().addProperty(
                    "connection_type", connectionType);
            // Any earlier socket is torn down first; each teardown step ignores its own failure,
            // including a missing socket.
            disposeSocketConnection();
            if (useProxy && proxyConnectionEnabled) {
                // drop the disposed socket so it is not reused
                socket = null;

                //
                // check if previously connected
                //
                if (configuration.getRelayCachedAddress() != null &&
                        configuration.getRelayCachedPort() != null)
                    socket = RelayConnectionHelper.createConnection(
                            new InetSocketAddress(
                                    configuration.getRelayCachedAddress(),
                                    Integer.parseInt(configuration.getRelayCachedPort())),
                            configuration.getDeviceIdentity().replace("E4U-", ""),
                            configuration.getSecurityPin(),
                            configuration.getRelayAppId());

                //
                // try connection
                //
                if (socket == null) {
                    // Reached when no relay address is cached or the cached one gave no socket; on
                    // success its host and port are cached and saved for the next attempt.
                    socket = RelayConnectionHelper.createConnection(
                            configuration.getConnServiceAddress(),
                            configuration.getConnServicePort(),
                            configuration.getDeviceIdentity().replace("E4U-", ""),
                            configuration.getSecurityPin(),
                            configuration.getRelayAppId());
                    //
                    // cache address
                    //
                    if (socket != null) {
                        InetSocketAddress inetSocketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
                        // getHostString exists only from KITKAT on, so older versions store the
                        // numeric address.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            configuration.setRelayCachedAddress(inetSocketAddress.getHostString());
                        else
                            configuration.setRelayCachedAddress(inetSocketAddress.getAddress().getHostAddress());
                        configuration.setRelayCachedPort(String.valueOf(inetSocketAddress.getPort()));
                        configuration.saveToSharedPreferences(context);
                    }
                }
                //
                // check for success
                //
                if (socket == null) {
                    LogBridge.d(this, "*** SmartConnection RELAYED SOCKET FAILED");
                    throw new ConnectionException();
                }
                //
                // relayed connection is open
                //
                configuration.setEncryptionMode("simple");
                socket.setSoTimeout(SOCKET_SO_TIMEOUT_RELAY);
                dataInputStream = new DataInputStream(socket.getInputStream());
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                proxyConnected = true;
                // The relay always uses SIMPLE encryption keyed with the security PIN, and every
                // read and write goes through this layer.
                setSecurity(new Security(Security.EncryptionType.SIMPLE));
                getSecurity().getEncryption().setEncryptionKey(configuration.getSecurityPin());
                GlobalDataSet.getInstance().getDataSet().addProperty(
                        "connection_type", CONNECTION_TYPE_INTERNET);
                LogBridge.d(this, "*** SmartConnection RELAYED SOCKET CREATED");
            } else {
                // The counter is reset once it passes 10, checked only before local attempts.
                if (failedAttempts > 10)
                    failedAttempts = 0;
                // The connect is bounded by 3000 ms and each later read by 5000 ms.
                initializeLocalConnection(address, port, CONNECTION_FAILED_TIMOUT,
                        SOCKET_SO_TIMEOUT_LOCAL);
                configuration.setEncryptionMode("off");
                proxyConnected = false;
                // Must be set before the probe, since write and read call getSecurity() for every
                // buffer.
                setSecurity(new Security(Security.EncryptionType.NONE));
                try {
                	//
                	// check for E4U protocol
                	//
                	write("@hwr\r".getBytes("US-ASCII"));
                    byte[] response = read();
                    if (!new String(response).contains("HWVER")) {
                    	disposeSocketConnection();
                        throw new IOException();
                    }
                } catch (Exception e) {
                    // Any probe failure, including a null reply at end of stream, disposes the
                    // socket and becomes an IOException handled below.
                    disposeSocketConnection();
                    throw new IOException();
                }
                LogBridge.d(this, "*** SmartConnection LAN SOCKET CREATED");
            }
            state = ConnectionState.CONNECTED;
            resetConnectionFailure();
            LogBridge.d(this, "*** SmartConnection CONNECTED to " + socket.getRemoteSocketAddress().toString());
        } catch (IOException e) {
            state = ConnectionState.DISCONNECTED;
            setConnectionFailure();
            LogBridge.d(this, "*** Connection exception: "+e.getMessage());
            failedAttempts++;
            throw new ConnectionException(e);
        } finally {
            setConnecting(false);
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Clearing the failure time means the next connect starts without the relay preference.
        firstFailedConnectionTick = -1;
    }

    public int getSocketSoTimeout() throws SocketException {
        // Throws NullPointerException when no socket exists, for example after disconnect.
        return socket.getSoTimeout();
    }

    public void setSocketSoTimeout(int soTimeout) {
        try {
            // Only SocketException is ignored; a null socket still throws.
            socket.setSoTimeout(soTimeout);
        } catch (SocketException e) {
            // ignore
        }
    }

    public boolean isProxyConnectionEnabled() {
        return proxyConnectionEnabled;
    }

    /**
     * Takes effect on the next connect and does not close an open relayed socket.
     */
    public void setProxyConnectionEnabled(boolean proxyConnectionEnabled) {
        this.proxyConnectionEnabled = proxyConnectionEnabled;
    }

    public boolean isProxyConnected() {
        return proxyConnected;
    }

}
