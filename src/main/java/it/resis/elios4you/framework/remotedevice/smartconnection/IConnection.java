/*
 * Contract for a byte-level link to a remote device: connect, exchange byte arrays with read and
 * write, flush or clear buffers, and disconnect, while exposing the configuration, the state and
 * both endpoint addresses.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import it.resis.elios4you.framework.devices.ConfigurationException;
import java.io.IOException;

public interface IConnection {

    void flush() throws IOException;

    void clearInput() throws IOException;

    void connect() throws ConfigurationException, ConnectionException, DeviceIdentityException;

    byte[] read() throws IOException;

    void write(byte[] data) throws IOException;

    void disconnect();

    ConnectionConfiguration getConfiguration();

    ConnectionState getState();

    String getRemoteAddress();

    String getLocalAddress();

}
