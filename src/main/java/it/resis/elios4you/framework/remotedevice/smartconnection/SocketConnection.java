/*
 * Holds the TCP socket and data streams used to talk to the device, plus the encryption layer that
 * every write and read passes through. The socket and streams are static, so all instances share
 * them. Subclasses open them with initializeLocalConnection or assign them directly, and
 * disposeSocketConnection and disconnect tear them down. read gathers decrypted text until an end
 * marker appears, and validateIp checks dotted IPv4 strings.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

import android.content.Context;
import android.util.Log;

import it.resis.elios4you.framework.remotedevice.connectivity.Security;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Pattern;

public abstract class SocketConnection extends Connection {
	
	//
	// sockets parameters
	//
	protected static Socket socket;
	protected static DataOutputStream dataOutputStream;
	protected static DataInputStream dataInputStream;
    // PATTERN is a constant, so it is already set when pattern is compiled, once for the class.
    private static final Pattern pattern = Pattern.compile(SocketConnection.PATTERN);
    /**
     * Each octet must be 0 to 255: [01]?\d\d? covers 0 to 199 with optional leading zeros,
     * 2[0-4]\d covers 200 to 249 and 25[0-5] covers 250 to 255, so any octet of 256 or more fails.
     */
    private static final String PATTERN =
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    /**
     * Start time of the first failed attempt; SmartConnection uses -1 for none.
     */
    protected long firstFailedConnectionTick = 0;
    
	protected final Object connectionCreationLock = new Object();
	
	//
	// security layer
	//
	private Security security = null;

    public Socket getSocket() {
        return socket;
    }

    @Override
    public String getLocalAddress() {
        try {
            // Any exception, including one from a null socket, yields null.
            return socket.getLocalAddress().getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getRemoteAddress() {
        try {
            return socket.getInetAddress().getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

	/******************************************************************************************
	 * Constructor.
	 * 
	 ******************************************************************************************/
	public SocketConnection(Context context) {
		super(context);
		state = ConnectionState.DISCONNECTED;
	}

    /**
     * Replaces the shared socket and streams; timeout bounds the connect and soTimeout bounds each
     * later read.
     */
    protected void initializeLocalConnection(String address, int port, int timeout, int soTimeout) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), timeout);
        socket.setSoTimeout(soTimeout);
        dataInputStream = new DataInputStream(socket.getInputStream());
        dataOutputStream = new DataOutputStream(socket.getOutputStream());
    }

	/******************************************************************************************
	 * Dispose local socket resources, including streams.
	 * 
	 ******************************************************************************************/
	public void disposeSocketConnection() {
		// Each step has its own try, so a null or already closed socket or stream does not stop
		// the remaining steps.
		try {
			socket.shutdownInput();
		} catch (Exception e) {
		}
		try {
			socket.shutdownOutput();
		} catch (Exception e) {
		}
		try {
			dataInputStream.close();
		} catch (Exception e) {
		}
		try {
			dataOutputStream.close();
		} catch (Exception e) {
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
	
    /**************************************************************************************
     * Send a buffer.
     * 
     **************************************************************************************/
    @Override
	public void write(byte[] buffer) throws IOException {
        // The whole buffer is encrypted with the current layer, so security must be set before the
        // first write.
        byte[] encryptedData = this.getSecurity().getEncryption().encrypt(
                buffer,
                buffer.length);
        dataOutputStream.write(encryptedData);
        dataOutputStream.flush();
    }

    /**************************************************************************************
     * Getter for security layer for protocol handling.
     * 
     **************************************************************************************/
	public Security getSecurity() {
		return security;
	}

    /**************************************************************************************
     * Setter for security layer.
     * 
     **************************************************************************************/
	public void setSecurity(Security security) {
		this.security = security;
	}

    /**************************************************************************************
     * Read from socket.
     * 
     **************************************************************************************/
    @Override
    public byte[] read() throws IOException {
        // Reads up to 4096 bytes at a time, decrypts each chunk and appends it until the text
        // contains "ready..." or "@UPG START". End of stream returns null even if text was already
        // gathered, and a read timeout surfaces as an exception.
        String buffer = "";
        byte[] decryptedData;
        byte[] readBuffer = new byte[4096];
        while(true) {
            int rbcount = dataInputStream.read(readBuffer, 0, readBuffer.length);
            if (rbcount == -1)
                return null;
            decryptedData = this.getSecurity().getEncryption().decrypt(readBuffer, rbcount);
            buffer += new String(decryptedData, 0, decryptedData.length);
            if (buffer.contains("ready..."))
                return buffer.getBytes("US-ASCII"); 
            if (buffer.contains("@UPG START"))
                return buffer.getBytes("US-ASCII");
	    }
    }

    @Override
	public void flush() throws IOException {
		dataOutputStream.flush();
	}

    /**************************************************************************************
     * Attempts to totally discard data from input stream.
     * 
     **************************************************************************************/
    @Override
	public void clearInput() throws IOException {
		String flushed = "";
        // Reads only bytes already available, so it does not block; each byte becomes one char of
        // the logged text.
        while (dataInputStream.available() > 0) {
        	flushed += (char)dataInputStream.read();
        }
        if (flushed.length() > 0) {
            LogBridge.d(this, "Flushed dataInputStream: " + flushed + "(" + String.valueOf(flushed.length())
                    + " bytes)");
        }
	}
	
	@Override
	public void disconnect() {
		synchronized(connectionCreationLock) {
    		// DISCONNECTING holds during teardown, and the socket is cleared even if disposal
    		// throws.
    		state = ConnectionState.DISCONNECTING;
			try {
				disposeSocketConnection();
				Log.d("SOCKET_E4U", "SOCKET DISPOSED");
			} catch (Exception e) {
			} finally { 
				socket = null;
			}
    		state = ConnectionState.DISCONNECTED;
		}
	}
	
    /*
     * Validate the IP address using regular expression.
     */
    public static boolean validateIp(final String ip){
        if (ip == null)
            return false;
        // A null address is rejected before matching; the pattern is anchored, so the whole string
        // must match.
        return pattern.matcher(ip).matches();                
    }    
}
