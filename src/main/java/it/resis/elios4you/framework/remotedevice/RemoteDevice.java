/*
 * Base class for a device reached over a SmartConnection: commands go out as text lines, and
 * replies come back as text. Named data collectors are started, stopped and tuned together.
 * connect and disconnect take connectionLock and then commandLock, and executeCommand holds
 * commandLock, so the link is never replaced in the middle of a command. executeCommand reopens a
 * dropped link when it is needed and counts failures so it can force a disconnect. After a quiet
 * period it also sets a communication failure flag in the global data set. Subclasses supply the
 * command helper, the compatibility check, the signature, disposal and the collectors.
 */
package it.resis.elios4you.framework.remotedevice;

import android.content.Context;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.devices.IConfiguration;
import it.resis.elios4you.framework.remotedevice.connectivity.ConnectionInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.ICommandExecutor;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionException;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;
import it.resis.elios4you.framework.remotedevice.smartconnection.SmartConnection;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;

public abstract class RemoteDevice implements ICommandExecutor {

	private static final int MAX_FAILED_COMMUNICATIN_ATTEMPTS = 2;
	/**
	 * Milliseconds without a successful command before the global communication_failure flag is
	 * set.
	 */
	private static final int CONNECTION_FAILURE_ALERT_WAIT = 7000;
	
	protected Context context;
	protected IConfiguration staticConfiguration;
	private volatile int failedCommunicationAttempts = 0;
	
	private SmartConnection connection = null;
	private volatile boolean running = false;
	private final Object connectionLock = new Object(); 

	/**
	 * Time of the last successful command. Because it starts at 0, a failure before any success
	 * sets the flag at once.
	 */
	protected long lastValidCommand = 0;
	
	
	public RemoteDevice(Context context) {
		this.context = context;
	}
	
	public void connect() {
		synchronized (connectionLock) {
		synchronized (commandLock) {
			
			if (connection != null) { 
				connection.disconnect();
			}
			
			connection = new SmartConnection(this.context);
			
			// A failed first connect is only logged, and running still becomes true.
			// executeCommand can reconnect later when it finds the link disconnected.
			try {
				connection.connect();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
			
			running = true;
		}
		}
	}
	
	public void disconnect() {
		synchronized (connectionLock) {
		synchronized (commandLock) {
			
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
	
			running = false; 
		}
		}
	}
		
	public void enableDataCollectors() {
		
		Iterator<DataCollector> iterator = dataCollectors.values().iterator();
        while (iterator.hasNext()) {
        	DataCollector datacollector = iterator.next();
        	datacollector.start();
        }
	}
	
	public void disableDataCollectors() {
		
		Iterator<DataCollector> iterator = dataCollectors.values().iterator();
        while (iterator.hasNext()) {
        	DataCollector datacollector = iterator.next();
        	datacollector.stop();
        }
	}
	
	public abstract void dispose();
	
	public abstract String getSignature();
	
	private volatile int commandQueueLength = 0 ;
	private final Object commandLock = new Object();
	
	public String executeCommand(String command) throws CommandException {
	
		String result;
		
		// In demo mode no I/O takes place and the caller gets null.
		if ( Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
			return null;
		}
		
		// Counts callers waiting for commandLock; the count is used only for the queue log line.
		commandQueueLength++;
		if (commandQueueLength > 1) {
			LogBridge.d(this, "Call queue: " + String.valueOf(commandQueueLength));
		}
		
		synchronized (commandLock) {
			
			commandQueueLength--;
			
			try {
				
				try {
					
					if (connection == null) {
						throw new CommandException("Connection is null");
					}
					else {
						// A dropped link is reopened here and given up to 3000 ms, polled every
						// 250 ms, to reach CONNECTED.
						if (connection.getState() ==  ConnectionState.DISCONNECTED ) {
							connection.connect();
							waitForConnection(3000);
							
							if (connection.getState() !=  ConnectionState.CONNECTED) {
								throw new CommandException("Connection state is NOT CONNECTED");
							}
						}
					}
					
					
					// Output is flushed and pending input cleared before the write, so that the
					// read below gets only the reply to this command.
					connection.flush();
					connection.clearInput();
					
					command += "\r";
					
					connection.write(command.getBytes("US-ASCII"));
					
					result = new String(connection.read());
					
					// On success the failure flag is cleared, the failure count is reset and the
					// time is recorded.
					GlobalDataSet.getInstance().getDataSet().addProperty("communication_failure", false);
					
					failedCommunicationAttempts = 0;
					
					lastValidCommand = System.currentTimeMillis();
					
					return result;
				}
				catch (SocketTimeoutException socketTimeoutExc) {
					
					failedCommunicationAttempts++;
					
					String timeout = "";
					
					try {
						timeout = "(>" + String.valueOf(connection.getSocketSoTimeout()) + ")";
					} catch (SocketException soex) {
						//do nothing
					}
					
					// Timeouts and connection errors pause 500 ms before the failure is reported;
					// an interrupt during that pause makes the method return null.
					Thread.sleep(500);
					
					LogBridge.d(this, "*** Socket timeout " + timeout);
					LogBridge.d(this, "*** SocketTimeoutException, failedCommunicationAttempts: " + String.valueOf(failedCommunicationAttempts));
					
				} 
				catch (ConnectionException connExc) {
					
					failedCommunicationAttempts++;
					
					LogBridge.d(this, "*** ConnectionException, failedCommunicationAttempts: " + String.valueOf(failedCommunicationAttempts));
					Thread.sleep(500);
					
				}
				catch (Exception exc) {
					
					failedCommunicationAttempts++;
					LogBridge.d(this, "*** Exception, failedCommunicationAttempts: " + String.valueOf(failedCommunicationAttempts));
				}
				
				// With the limit at 2, the third failure in a row closes the connection and resets
				// the count. Unlike disconnect(), the object stays assigned and running is
				// unchanged, so the next call still reaches the reconnect check above.
				if ( failedCommunicationAttempts > MAX_FAILED_COMMUNICATIN_ATTEMPTS) {
					
					try {
						LogBridge.d(this, "*** forcing disconnection...");
						connection.disconnect();
						failedCommunicationAttempts = 0;
					}
					catch (Exception exc) {
						//do nothing
					}
				}
				
				
				// Example: a last success 8000 ms ago exceeds 7000, so the flag is set; a success
				// 3000 ms ago leaves the flag as it was.
				if ((System.currentTimeMillis() - lastValidCommand) > CONNECTION_FAILURE_ALERT_WAIT) {
					GlobalDataSet.getInstance().getDataSet().addProperty("communication_failure", true);
				}
				
				// Every failed attempt ends here with a CommandException that carries no message.
				throw new CommandException();
			}
			catch (InterruptedException interruptedExc) {
				return null;
			}
		}
		
	}
	

	/**
	 * Polls the state every 250 ms until it is CONNECTED or millis have passed. It returns either
	 * way, so callers must check the state afterwards.
	 */
	private void waitForConnection(long millis) {
		
		try {
			long snapshot = System.currentTimeMillis();
	        while ( (System.currentTimeMillis()-snapshot)<millis ) { 
	       	 		if (connection.getState() ==  ConnectionState.CONNECTED) {
	       	 			break;
	       	 		}
	       	 		Thread.sleep(250);
	        }
		}
		catch (Exception exc) {
			//do nothing
		}
	}
	
	/**
	 * Splits the reply on CRLF into lines. Any failure, and a null reply from demo mode or an
	 * interrupt, gives null instead of an exception.
	 */
	public String[] executeRemoteCommand(String command) {
		
		String[] result = null;
		
		try {
			result = executeCommand(command).split("\\r\\n");
		} 
		catch (Exception exc) {
			result = null;
		}
		
		return result;
	}
	
	public IConfiguration getStaticConfiguration() {
		return staticConfiguration;
	}
	
	public SmartConnection getConnection() {
		return connection;
	}
	
	/**
	 * Locks connectionLock, so it waits while a connect or disconnect is in progress.
	 */
	public boolean isRunning() {
		
		synchronized (connectionLock) {
			return running;
		}
	}
	
	/**
	 * Needs a live connection object, that is, connect() called with no disconnect() since.
	 */
	public ConnectionInfo getConnectionInfo() {
		
		ConnectionInfo connectionInfo  = new ConnectionInfo();
		connectionInfo.setLocalAddress(connection.getLocalAddress());
		connectionInfo.setRemoteAddress(connection.getRemoteAddress());
		return connectionInfo;
	}
	
	/*** Smart execution model ***/
	
	protected HashMap<String, DataCollector> dataCollectors = new HashMap<String, DataCollector>();
	/**
	 * Read through getProperty; nothing in this class writes to it.
	 */
	protected HashMap<String, Object> properties = new HashMap<String, Object>();
	
	public void setUpdateSpeed(DataCollector.UpdateSpeed newSpeed) {
		
		Iterator<DataCollector> iterator = dataCollectors.values().iterator();
        while (iterator.hasNext()) {
        	DataCollector datacollector = iterator.next();
        	datacollector.setUpdateSpeed(newSpeed);
        }
	}
	
	public void clearDataCollectors() {
		
		Iterator<DataCollector> iterator = dataCollectors.values().iterator();
        while (iterator.hasNext()) {
        	DataCollector datacollector = iterator.next();
        	datacollector.clear();
        }
	}
	
	public DataCollector getDataCollector(String collectorName) {
		return dataCollectors.get(collectorName);
	}
	
	public abstract CommandHelper getCommandHelper();
	public abstract HardwareCompatibility getCompatibility(Context context) throws ConnectException;
	
	/**
	 * Any parsed reply counts as able to talk, even a single empty line. Only a null result from
	 * executeRemoteCommand means the device cannot talk.
	 */
	public boolean canTalk() {
		
		boolean canTalk;
		
		String[] answer = executeRemoteCommand("@me0");
		canTalk = (answer != null);
		
		return canTalk;
	}
	
	public Object getProperty(String key) {
		return properties.get(key);
	}
}
