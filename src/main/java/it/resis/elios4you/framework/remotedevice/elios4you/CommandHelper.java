/*
 * Turns the device's text command protocol into typed Java calls: each method builds a command
 * string, usually the `commandPrefix` followed by a short verb and arguments, sends it through the
 * shared `remoteDevice`, and parses the returned lines into a value, object or success flag. A
 * null response from `executeRemoteCommand` is read as a lost connection; most methods throw
 * `ConnectException` for it, and a few return null instead. Settings such as WiFi configuration
 * are sent as several commands in a fixed order. `loadFirmware` writes raw bytes on the same
 * connection and raises `executingFileTransfer` while it runs, so other code can check
 * `isExecutingFileTransfer`. The Modbus methods turn every failure into a `CommandException`.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import android.annotation.SuppressLint;

import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.devices.Parameter;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerDailyScheduling;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerSchedule;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerScheduleAction;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;
import it.resis.elios4you.framework.remotedevice.connectivity.RemoteScanResult;
import it.resis.elios4you.framework.remotedevice.connectivity.RemoteWiFiConfiguration;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayDailyScheduling;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelaySchedule;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.scheduling.InvalidTimeException;
import it.resis.elios4you.framework.versioning.VersionSignature;

import java.net.ConnectException;
import java.net.SocketException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public abstract class CommandHelper {

	/**
	 * Device connection shared by every command; each method reaches the link through
	 * `executeRemoteCommand` or `getConnection` on this object.
	 */
	protected RemoteDevice remoteDevice = null;
	protected String commandPrefix = "@";
	/**
	 * Volatile so a thread polling `isExecutingFileTransfer` sees the change made by the thread
	 * running `loadFirmware`.
	 */
	protected volatile boolean executingFileTransfer = false;
	
	public CommandHelper(RemoteDevice remoteDevice) {
		this.remoteDevice = remoteDevice;
	}
	
	/**
	 * Return true if executing a file transfer.
	 * @return firmware Upgrade on going flag.
	 */
	public boolean isExecutingFileTransfer() {
		return executingFileTransfer;
	}
	
	/**
	 * Sends any text behind the prefix and hands back the reply lines unparsed; a null reply
	 * becomes `ConnectException`.
	 */
	public String[] executeRawCommand(String commandText) throws ConnectException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + commandText);
		if (response == null) throw new ConnectException("Remote device not connected.");			
		return response;
	}
	
	public DeviceInfo getDeviceInfo() throws ConnectException {
		// TODO better exception. This means no correct response from wifi module.
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "inf");		
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		// Each reply line is parsed on its own, so `DeviceInfo` builds up its fields line by line.
		// `getHardwareInfo` instead passes the whole array in one call.
		DeviceInfo deviceInfo = new DeviceInfo();
		for (String s: response) {
			deviceInfo.parseCommandResponseLine(s);				
		}
		return deviceInfo;
	} 
	
	public HardwareInfo getHardwareInfo() throws ConnectException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "hwr");		
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		HardwareInfo hardwareInfo = new HardwareInfo();
		hardwareInfo.parseCommandResponseLine(response);				
		
		return hardwareInfo;
	}

	public RemoteWiFiInfo getRemoteWifiInfo() {
		// TODO better exception. This means no correct response from wifi module.
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "wfi");		
		
		// Unlike `getDeviceInfo`, a missing reply gives null here rather than an exception, so
		// callers must check for null.
		if (response == null) return null;
		
		RemoteWiFiInfo wifiInfo = new RemoteWiFiInfo();
		wifiInfo.parseCommandResponseLine(response);
		return wifiInfo;
	}

	public ServerConnectionInfo getServerConnectionInfo() {
		// TODO better exception. This means no correct response from wifi module.
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "srv");		
		
		// Same contract as `getRemoteWifiInfo`: null when no reply came back.
		if (response == null) return null;
		
		ServerConnectionInfo info = new ServerConnectionInfo();
		info.parseCommandResponseLine(response);
		return info;
	}
	
	public RemoteScanResult[] getAvailableWiFiNetworks() {

		// The current socket timeout is read first so the finally block can restore it. If it
		// can't be read, the method returns null before changing anything.
		int timeOut = 0;
		try {
			timeOut = this.remoteDevice.getConnection().getSocketSoTimeout();
		} catch (SocketException e1) {
			return null;
		}
		
		try {
			// A scan is given a 10000 ms socket timeout. The finally block puts the old value back
			// on every exit path, including the early null return below.
			this.remoteDevice.getConnection().setSocketSoTimeout(10000);
			
			// TODO better exception. This means no correct response from wifi module.
			String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "sca");		
			
			if (response == null) return null;
			
			ArrayList<RemoteScanResult> resultList = new ArrayList<RemoteScanResult>();
			
			for (String s: response) {
				RemoteScanResult scanResult = new RemoteScanResult();
				
				// Lines that `RemoteScanResult` can't parse are dropped, so the array holds only
				// the networks that parsed, and it may be empty.
				if (scanResult.parseFromResponseLine(s)) {
					resultList.add(scanResult);
				} 								
			}
			
			return resultList.toArray(new RemoteScanResult[0]);
			
		} finally {
			this.remoteDevice.getConnection().setSocketSoTimeout(timeOut);
		}
	}
	
	public String[] getOnlineData() {
		// Returns the raw "dat" reply lines as they are, or null when there is no reply. No
		// exception is thrown here.
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "dat");		
		return response;
	}
	
	public RawDataItem[] getContigueHistoricalData(long dateFrom, int quartOfHoursCount) throws ConnectException, ParseException {		
		// The command takes seconds while `dateFrom` is in milliseconds, hence the division by
		// 1000. For example, 1700000000000 ms is sent as 1700000000.
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "met " + dateFrom / 1000 + " " + String.valueOf(quartOfHoursCount));
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		ArrayList<RawDataItem> itemList = HistoricalDataItemParser.parse(response);
		
		// The result always has exactly `quartOfHoursCount` slots, whatever the device returned. A
		// slot the device had no data for stays as a placeholder with `valid` false.
		RawDataItem[] outputItems = new RawDataItem[quartOfHoursCount];
			
		// Create a list of incremental quarter of hour items.
		for (int i = 0; i < outputItems.length; i++) {
			outputItems[i] = new RawDataItem();
			outputItems[i].dateTimeLong = dateFrom;
			outputItems[i].valid = false;
			// Each slot is 900000 ms after the one before. With a count of 4 from time T, the
			// slots are T, T+900000, T+1800000 and T+2700000.
			dateFrom += 15 * 60 * 1000; // Move to next quarter.
		}
		
		// Substitute items with real found items.
		for (int i = 0; i < outputItems.length; i++) {
			// A parsed item fills a slot only when its timestamp equals the slot time exactly. The
			// matched item is removed so it can't fill a second slot, and the break right after
			// the removal ends the iteration over the list. Items that fall between slot times are
			// left out of the result.
			for (RawDataItem item: itemList) {
				if (outputItems[i].dateTimeLong == item.dateTimeLong) {
					outputItems[i] = item;
					itemList.remove(item);
					break;				
				}
			}
		}
			
		return outputItems;
	}
	
	public RawDataItem getOldestHistoricalDataItem() throws ConnectException, ParseException {		
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "me1");
		if (response == null) throw new ConnectException("Remote device not connected.");
		ArrayList<RawDataItem> itemList = HistoricalDataItemParser.parse(response);
		
		// Only the first parsed item is returned, and null when the reply held no items.
		// `getNewestHistoricalDataItem` works the same way with "me2".
		if (itemList == null || itemList.size() <= 0) return null;		
		return itemList.get(0);		
	}
			
	public RawDataItem getNewestHistoricalDataItem() throws ConnectException, ParseException {		
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "me2");
		if (response == null) throw new ConnectException("Remote device not connected.");
		ArrayList<RawDataItem> itemList = HistoricalDataItemParser.parse(response);
		
		if (itemList == null || itemList.size() <= 0) return null;		
		return itemList.get(0);		
	}
	
	public boolean setWiFiSettings(RemoteWiFiConfiguration config) throws ConnectException {
		// Each WiFi field goes out as its own "cfg" command, with 500 ms between commands. Any
		// null reply aborts at once with `ConnectException`, leaving the fields already sent in
		// place.
		if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg ssid " + config.SSID) == null) throw new ConnectException("Remote device not connected.");

		// Intermediate sleep.
		try {Thread.sleep(500);} catch (Exception se) { };
				
		if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg sec " + config.securityType) == null) throw new ConnectException("Remote device not connected.");

		// Intermediate sleep.
		try {Thread.sleep(500);} catch (Exception se) { };
		
		if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg key " + config.password)== null) throw new ConnectException("Remote device not connected.");

		// Intermediate sleep.
		try {Thread.sleep(500);} catch (Exception se) { };
		
		if (config.useDHCP) {
			if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg dhcp 1")== null) throw new ConnectException("Remote device not connected.");
		} else {
			if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg dhcp 0")== null) throw new ConnectException("Remote device not connected.");
		}
		
		// Intermediate sleep.
		try {Thread.sleep(500);} catch (Exception se) { };
		
		// IP, mask, gateway and DNS are sent only for static addressing; with DHCP on they are
		// skipped.
		if (!config.useDHCP) {
			if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg ip " + config.ip)== null) throw new ConnectException("Remote device not connected.");
			
			// Intermediate sleep.
			try {Thread.sleep(500);} catch (Exception se) { };

			if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg mask " + config.networkMask)== null) throw new ConnectException("Remote device not connected.");

			// Intermediate sleep.
			try {Thread.sleep(500);} catch (Exception se) { };
			
			if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg gw " + config.gateway)== null) throw new ConnectException("Remote device not connected.");

			// Intermediate sleep.
			try {Thread.sleep(500);} catch (Exception se) { };
			
			if (this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg dns " + config.dns1)== null) throw new ConnectException("Remote device not connected.");

			// Intermediate sleep.
			try {Thread.sleep(500);} catch (Exception se) { };
		}
		
		// "cfg apply 1" comes last so the device takes all the earlier fields together. Its reply
		// is not checked, so the method returns true once every earlier command got a reply.
		this.remoteDevice.executeRemoteCommand(commandPrefix + "cfg apply 1");

		return true;
	}
	

	public float getEnergyCounter(EnergyCounterType counterType, EnergyTimeSlot timeSlot) throws ConnectException {
		
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "CNT " + counterType.getCommandParameter() + " " + timeSlot.getCommandParameter());
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		for (String line: response) {
			// The first line containing "cnt" in any case that splits into four parts gives the
			// value. The limit of 4 keeps everything after the third space in one token. For
			// example, "CNT a b 12.5" gives 12.5. If no line qualifies, -1 is returned.
			if (line.toLowerCase().contains("cnt")) {				
				String[] tokens = line.split(" ", 4);
				if (tokens.length == 4) {
					return Float.parseFloat(tokens[3]);
				}
			}
		}
		
		return -1;
	}
	
	public boolean loadFirmware(byte[] firmwareData, int firmwareId) {
				
		try {
			// Raised before any command is sent and cleared in the finally block on every exit,
			// whether the transfer succeeds, fails or throws.
			executingFileTransfer = true;
			
			// First part: sending UPG command to retrieve an upgrade response.
			String upgradeResponse[] = this.remoteDevice.executeRemoteCommand(commandPrefix + "upg " + String.valueOf(firmwareId) + " " + String.valueOf(firmwareData.length));
			
			if (upgradeResponse == null) return false;
			// The upgrade goes ahead only if the first reply line contains "@UPG START" in any
			// case. A null first line does not stop it.
			if (upgradeResponse[0] != null && !upgradeResponse[0].toUpperCase().contains(commandPrefix + "UPG START")) return false;

			// Write firmware data bytes into the remote host.
			this.remoteDevice.getConnection().write(firmwareData);
			this.remoteDevice.getConnection().flush();

			// the remote device should confirm the upgrade completion.
			String response = null;
			// Read the confirmation, trying up to 20 times.
			int retries = 0;
			// Up to 20 read attempts are made. A read that throws is logged and retried, and the
			// loop stops at the first read that returns.
			while (retries++ < 20 && response == null) {
				try { 

					byte[] bufferBytes = this.remoteDevice.getConnection().read();			
					response = new String(bufferBytes);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Only a reply containing "@UPG OK" in any case counts as success. Every other
			// outcome, including exceptions, ends in false.
			if (response.toUpperCase().contains(commandPrefix + "UPG OK")) return true;
			
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			executingFileTransfer = false;
		}
		
		return false;		
	}

	
	public EnergyCountersData getEnergyCountersData() throws ConnectException {
		
		EnergyCountersData obj = new EnergyCountersData();
		
		
		// "CNT all" fetches every counter in one reply, and `EnergyCountersData` parses all the
		// lines.
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "CNT all");
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		obj.parseCommandResponse(response);
		
		return obj;
	}	
	
	public boolean setEnergyCountersData(EnergyCountersData data) throws ConnectException {
		// The commands come ready-made from the data object, so no prefix is added here. They are
		// sent in order, and the first null reply stops the rest with `ConnectException`.
		for (String command: data.getCommands()) {
			if (this.remoteDevice.executeRemoteCommand(command) == null) {
				throw new ConnectException("Remote device not connected.");
			}
		}
		return true;
	}

	/**
	 * Set an counter value for a specific energy counter type and energy time slot.
	 * @param counterType Counter type.
	 * @param timeSlot Energy time slot.
	 * @param counterValue New counter value.
	 * @return True if successfull OK false oterwise.
	 * @throws ConnectException If remote device disconnected.
	 */
	public boolean setEnergyCounter(EnergyCounterType counterType, EnergyTimeSlot timeSlot, float counterValue) throws ConnectException {
		
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix +
				"CNT " + 
				counterType.getCommandParameter() + " " + 
				timeSlot.getCommandParameter() + " " + 
				String.valueOf(counterValue));
		
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		// Success means a reply line containing "cnt" that has at least three spaces. The value in
		// the reply is not compared with the value sent.
		for (String line: response) {
			if (line.toLowerCase().contains("cnt")) {				
				String[] tokens = line.split(" ", 4);
				if (tokens.length == 4) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean setParameter(String parameterName, String parameterValue) throws ConnectException {
		
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "PAR " + parameterName + " " + parameterValue);
		
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		for (String line: response) {

			// The first line containing "par" in any case counts as confirmation. Its content is
			// not checked against the value that was set.
			if (!line.toLowerCase().contains("par")) continue;

			return true;

		}
		
		return false;
	}

	/**
	 * Return the device parameter addressed by parameterName.
	 * @param parameterName Parameter name.
	 * @return Parameter value if successfull OK null otherwise.
	 * @throws ConnectException If remote device disconnected.
	 */
	public String getParameter(String parameterName) throws ConnectException {
				
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "PAR " + parameterName);		
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		for (String line: response) {

			if (!line.toLowerCase().contains("par")) continue;
			// Lines containing "executepar" or the prefix followed by "par" are skipped. The
			// command sent here, "@PAR name", lowercased contains "@par", so a line that repeats
			// it is never taken as the value.
			if (line.toLowerCase().contains("executepar")) continue;
			if (line.toLowerCase().contains(commandPrefix + "par")) continue;
			
			// The value is the third space-separated token. For example, "PAR X 5" gives "5".
			return parseParameterResponse(line);
		}
		
		return null;
	}

	public String [] getParameterExtended(String parameterName) throws ConnectException {
		
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "PAR " + parameterName);		
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		for (String line: response) {

			if (!line.toLowerCase().contains("par")) continue;
			if (line.toLowerCase().contains("executepar")) continue;
			if (line.toLowerCase().contains(commandPrefix + "par")) continue;
			
			// Returns every space-separated token of the first matching line, so callers can read
			// fields past the value.
			return line.split(" ");
		}
		
		return null;
	}
	
	public static String formatAlarmString(String alarmString) {
		// A null input gives two quote characters, an empty quoted string, so the result can
		// always go into a command as a quoted argument.
		if (alarmString == null) return "\"\"";

		// Double quotes inside the text become single quotes so they can't end the quoted argument
		// early. For example, "Pump "fail"" is sent as "Pump 'fail'" inside quotes.
		alarmString = alarmString.replace("\"", "\'");

		alarmString = alarmString.trim();

		// Text longer than 29 characters is cut to its first 29. Text of exactly 29 is kept whole.
		if (alarmString.length() > 29) alarmString = alarmString.substring(0, 29);
		
		return "\"" + alarmString + "\"";
	}
	
	public static String formatAlarmText(String alarmText) {
		if (alarmText == null) return null;

		// Reverses the quoting for display: every double quote is removed and the text is trimmed.
		// Null stays null.
		alarmText = alarmText.replace("\"", "");
		
		alarmText = alarmText.trim();
		return alarmText;		
	}
	
	private static String parseParameterResponse(String commandResponseRawText) {	
		String[] outputTokens = commandResponseRawText.split(" ");
		// Assumes the line has at least three tokens; `getParameter` is its only caller here.
		return outputTokens[2];
	}

	public Parameter parseParameterCommandLine(String responseLine) {
	
		try {
			// The check is case-sensitive: only lines starting with upper-case "PAR " are parsed.
			if (!responseLine.startsWith("PAR ")) return null;
			
			// `replace` removes every "PAR " in the line, not only the leading one, before the
			// name and value are split out.
			responseLine = responseLine.replace("PAR ", "");
			
			if (responseLine.startsWith("ALR1") || responseLine.startsWith("ALR2")) {
				// Alarm parameters carry a quoted text value.
				int indexOfFirstQuote = responseLine.indexOf("\"");
				int indexOfSecondQuote = responseLine.lastIndexOf("\"");
				
				// The name is always the first four characters, so the check above must match a
				// four-character prefix.
				String parName =  responseLine.substring(0, 4);
				String parValue =  responseLine.substring(indexOfFirstQuote + 1, indexOfSecondQuote);
				return new Parameter(parName, parValue);
					
				
			} else {
				// Non-alarm lines are split on single spaces into name, value and optional extra
				// info. For example, "X 5 info" gives name X, value 5 and extra info "info". A
				// name alone gets an empty value.
				String[] tokens = responseLine.split(" ");;
				
				Parameter parameter = null;
				if (tokens.length > 1) {
					parameter = new Parameter(tokens[0], tokens[1]);
				} else {
					parameter = new Parameter(tokens[0], "");
				}
				
				if (tokens.length > 2)  {
					parameter.setExtraInfo(tokens[2]);
				}

				return parameter;
			}
		
		} catch (Exception ex) {
			return null;
		}
		
	}
	
	public HashMap<String, Parameter> getAllParameters() 
		throws ConnectException {
		
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "PAR ALL");		
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		HashMap<String, Parameter> parameterList = new HashMap<String, Parameter>(); 
		
		for (String responseLine: response) {

			// The "par" check here ignores case, but `parseParameterCommandLine` needs upper-case
			// "PAR ". Any other line gives null, and the exception that follows is swallowed by
			// the catch.
			if (!responseLine.toLowerCase().startsWith("par")) continue;
			
			try {
				Parameter parameter = parseParameterCommandLine(responseLine);
				
				if (responseLine != null) {
					// The map is keyed by parameter name, so a name repeated in the reply keeps
					// only its last line.
					parameterList.put(parameter.getName(), parameter);
				}
			
			} catch (Exception ex) {
				// nothing to do.
			}
		}
		
		return parameterList;
	}	
	
	public RelayData getRelayData() throws ConnectException, InvalidDataException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "rel");
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		// Parsing is left to `RelayData.Helper`, which may throw `InvalidDataException` on a bad
		// reply.
		return RelayData.Helper.parse(response);
	}
	
	public boolean setRelayData(RelayData data) throws ConnectException, InvalidDataException {
		// The full command, prefix included, comes from `RelayData.Helper`. Any reply counts as
		// success.
		String[] response = this.remoteDevice.executeRemoteCommand(RelayData.Helper.getCommand(data));
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		return true; // TODO parse response to find error.
	}

	public RelayExportControlData getRelayExportControlData() throws ConnectException, InvalidDataException {
		
		String[] response = this.remoteDevice.executeRemoteCommand("@XPC");
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		return RelayExportControlData.Helper.parse(response);
	}
	
	public boolean setRelayExportControlData(RelayExportControlData data) throws ConnectException, InvalidDataException {
		
		String[] response = this.remoteDevice.executeRemoteCommand(RelayExportControlData.Helper.getCommand(data));
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		// Failure is reported only when the reply has exactly two lines and the second contains
		// "INVALID". Any other reply shape counts as accepted.
		if (response.length == 2 && response[1].contains("INVALID")) { 
			return false; // TODO parse response to find error.
		} 
			
		return true;
	}
	
	public boolean setRelayExportControlDataPassword(String password) throws ConnectException, InvalidDataException {
		
		String[] response;
		
		if (password == null) {
			// A null password is sent as "-", which this command form uses for the no-password
			// case.
			response = this.remoteDevice.executeRemoteCommand("@xpc -");	
		} else {
		 response = this.remoteDevice.executeRemoteCommand("@xpc " + password);
		}
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		return true; // TODO parse response to find error.
	}

	public void relaySwitchTo(int i) throws ConnectException {

		String[] response = null;

		try {
			String command = commandPrefix + "REL";
			// Device info is fetched on every call because the relay command syntax depends on the
			// top module's firmware version.
			DeviceInfo info = getDeviceInfo();
			// On firmware newer than 4.30.78 there are four states: 0 sends "@REL 0 0", 1 sends
			// "@REL 0 1", 2 sends "@REL 1" and 3 sends "@REL 2".
			if (info.getTopModuleVersionSignature().IsGreaterThan(new VersionSignature(4, 30, 78))) {
				switch ( i ) {
					case 0:	
						command += " 0 0";
						response = this.remoteDevice.executeRemoteCommand(command);
						break;
					case 1:
						command += " 0 1";
						response = this.remoteDevice.executeRemoteCommand(command);
						break;
					case 2:
						command += " 1";
						response = this.remoteDevice.executeRemoteCommand(command);
						break;
					case 3:
						command += " 2";
						response = this.remoteDevice.executeRemoteCommand(command);
						break;
					default:
						return;
				}
			} else {
				// Older firmware has three states, and state 2 sends "@REL 1 2". On this path a
				// value of 3, like any value outside the table, returns without sending anything.
				switch ( i ) {
					case 0:	
						command += " 0 0";
						response = this.remoteDevice.executeRemoteCommand(command);
						break;
					case 1:
						command += " 0 1";
						response = this.remoteDevice.executeRemoteCommand(command);
						break;
					case 2:
						command += " 1 2";
						response = this.remoteDevice.executeRemoteCommand(command);
						break;
					default:
						return;
				}
			}
		} catch (Exception e) {
			// Any failure inside, including a failed version check, reaches the caller as
			// `ConnectException` carrying the original message.
			throw new ConnectException(e.getMessage());
		}
		if (response == null) throw new ConnectException("Remote device not connected.");
	}
	
	public RelayDailyScheduling getRelayDailyScheduling(int dayOfTheWeek) throws ConnectException, InvalidSchedulingException, InvalidTimeException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "RLS 0 " + String.valueOf(dayOfTheWeek));
		if (response == null) throw new ConnectException("Command failed");

		String commandBody = response[0];
		// The "@RLS" marker is stripped, and the rest must split on ";" into exactly 49 tokens.
		// The first token is ignored, and tokens 1 to 48 are the actions for the day's 30-minute
		// slots.
		commandBody = commandBody.replace(commandPrefix + "RLS", "");
		
		String tokens[] = commandBody.split(";");
		if (tokens.length != 49) throw new InvalidSchedulingException("Invalid tokens");
		
		RelayDailyScheduling dailyScheduling = new RelayDailyScheduling(dayOfTheWeek);
		
		for (int i = 0; i < 48; i++) {
			// Slot i covers minutes i*30 to i*30+30 of the day. For example, slot 0 is 0–30 and
			// slot 47 is 1410–1440. A token that isn't a number throws `NumberFormatException`.
			int startTime = i * 30;
			int endTime = startTime + 30;
			int action = Integer.parseInt(tokens[i+1]);
			RelaySchedule schedule = new RelaySchedule(startTime, endTime, 
					new RelayScheduleAction(action));
			dailyScheduling.addSchedule(schedule);
 		}
		
		return dailyScheduling;
	}
	
	public void setRelayDailyScheduling(RelayDailyScheduling relayDailyScheduling) throws ConnectException, InvalidSchedulingException, CommandException {
		String command = commandPrefix + "RLS 1 " + 
				String.valueOf(relayDailyScheduling.getDayOfTheWeek()) + " " +
				relayDailyScheduling.getCommandTextTokens();
		
		// The reply is not read, so a failed or missing reply goes unreported.
		this.remoteDevice.executeRemoteCommand(command);
	}
	
	public boolean setPowerReducerBoost(boolean enabled, int boostType, int boostValue) throws ConnectException {
		if (enabled) {
			return setPowerReducerBoostRaw(boostValue, boostType);
		} else {
			// Turning boost off sends value 0 with type 1. Note that `setPowerReducerBoostRaw`
			// takes the value first, while the command puts the type first.
			return setPowerReducerBoostRaw(0, 1);
		}
	}
	
	public boolean setPowerReducerBoostRaw(int boostValue, int boostType) throws ConnectException {
		
		String command = commandPrefix + "BOO ";
		// For example, boost type 2 with value 60 becomes "@BOO 2 60".
		command += String.valueOf(boostType) + " " + String.valueOf(boostValue);
		
		String[] response = this.remoteDevice.executeRemoteCommand(command);
		
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		return true; // TODO parse response and return false in case something goes wrong.
	}

	public boolean clearDatabase() throws ConnectException {
		// "ERS 2" clears only the database and "ERS 1", in `clearAll`, clears everything. Both
		// succeed only on a reply line that is exactly "ERS OK".
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "ERS 2");
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		for (String line: response) {
			if (line.equals("ERS OK")) return true; 
		}
		
		return false;
	}

	public boolean clearAll() throws ConnectException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "ERS 1");
		if (response == null) throw new ConnectException("Remote device not connected.");
		
		for (String line: response) {
			if (line.equals("ERS OK")) return true; 
		}
		
		return false;
	}

	public ClockInfo getClock() throws ConnectException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "CLK");
		if (response == null) throw new ConnectException("Remote device not connected.");
				
		ClockInfo c = new ClockInfo();
		c.parseCommandResponseLine(response);
		return c;
	}
	
	public void setClock(String clock) throws ConnectException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "CLK " + clock);
		// The clock text goes out as given, and any reply counts as success.
		if (response == null) throw new ConnectException("Remote device not connected.");		
	}

	/**
	 * Read the WiFi log counters.
	 * The response has the form WEL=0;0;0;0;0;0;0;0;0;0;0;0;
	 * with 12 values, one for each counter named in the result.
	 */
	public String getRawDeviceLog() throws ConnectException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "wel 1");
		if (response == null) throw new ConnectException("Remote device not connected.");
		// Only the first reply line is used. Splitting "0;...;0;" on ";" drops the trailing empty
		// string and leaves 12 tokens, one for each name below.
		String commandResponse = response[0];
		// WEL=0;0;0;0;0;0;0;0;0;0;0;0;
		commandResponse = commandResponse.replace("WEL=", "");
		// 0;0;0;0;0;0;0;0;0;0;0;0;
		
		String[] tokens = commandResponse.split(";");
		
		String[] names = new String [] {
				"Wifi InitState",
				"Wifi Ate0Tick",
				"Wifi AtWa",
				"Wifi GsApp",
				"Wifi Join",
				"Wifi LostLink",
				"Wifi SocketFail",
				"Wifi BalancerConn",
				"Wifi BalancerConnRelay",
				"Wifi NoValidCids",
				"Wifi AtCids",
				"Wifi Mode"};
		
		String result = "";
		// Each name is paired with the token at the same position, giving text such as "Wifi
		// InitState=0;Wifi Ate0Tick=0;...". The loop needs at least 12 tokens.
		for (int i = 0; i < names.length; i++) {
			result += names[i] + "=" + tokens[i] + ";";			
		}
		return result;
	}
	
	
	public PowerReducerDailyScheduling getPowerReducerDailyScheduling(int dayOfTheWeek) throws ConnectException, InvalidSchedulingException, InvalidTimeException {
		String[] response = this.remoteDevice.executeRemoteCommand(commandPrefix + "PRS 0 " + String.valueOf(dayOfTheWeek));
		if (response == null) throw new ConnectException("Command failed");

		String commandBody = response[0];
		// Parsed the same way as `getRelayDailyScheduling`: 49 tokens with the first ignored, and
		// 48 half-hour slots built into power reducer schedules.
		commandBody = commandBody.replace(commandPrefix + "PRS", "");
		
		String tokens[] = commandBody.split(";");
		if (tokens.length != 49) throw new InvalidSchedulingException("Invalid tokens");
		
		PowerReducerDailyScheduling dailyScheduling = new PowerReducerDailyScheduling(dayOfTheWeek);
		
		for (int i = 0; i < 48; i++) {
			int startTime = i * 30;
			int endTime = startTime + 30;
			int action = Integer.parseInt(tokens[i+1]);
			PowerReducerSchedule schedule = new PowerReducerSchedule(startTime, endTime, 
					new PowerReducerScheduleAction(action));
			dailyScheduling.addSchedule(schedule);
 		}
		
		return dailyScheduling;
	}
	
	/**
	 * This overload takes a power reducer schedule and sends a "PRS" command, while the other one
	 * sends "RLS". The reply is not read.
	 */
	public void setRelayDailyScheduling(PowerReducerDailyScheduling relayDailyScheduling) throws ConnectException, InvalidSchedulingException, CommandException {
		String command = commandPrefix + "PRS 1 " + 
				String.valueOf(relayDailyScheduling.getDayOfTheWeek()) + " " +
				relayDailyScheduling.getCommandTextTokens();
		
		this.remoteDevice.executeRemoteCommand(command);
	}
	

	/**
	 * Enable or disable the Modbus.
	 * @param enable true to enable.
	 * @throws ConnectException
	 */
	public void setMBSEnable(boolean enable) throws ConnectException, CommandException {
		
		try {
			String response[] = this.remoteDevice.executeRemoteCommand(commandPrefix + "MBS ENA " + (enable?"1":"0"));
			if (response == null) throw new ConnectException("Remote device not connected.");
			// Each reply line containing "MBS ENA" is read as the applied value, which must match
			// the requested 1 or 0. A mismatch, or text after the prefix that isn't a number, ends
			// in `CommandException`.
			for (String s: response) {
				if (s.toUpperCase().contains("MBS ENA")) {
					s = s.toUpperCase().replace("MBS ENA ", "");
					int receivedValue = Integer.valueOf(s);
					if (receivedValue != (enable?1:0)) {
						throw new CommandException("MSB Command error");
					}
				} 
			}

		} catch (Exception e) {
			// The catch also wraps the `ConnectException` thrown above, so every failure here
			// reaches the caller as `CommandException`.
			throw new CommandException(e);
		}		
	}
	
	/**
	 * Return true if Modbus is enabled.
	 * @return True if Modbus enabled.
	 * @throws ConnectException
	 * @throws CommandException
	 */
	public boolean getMBSEnable() throws ConnectException, CommandException {
		try {
			String response[] = this.remoteDevice.executeRemoteCommand(commandPrefix + "MBS ENA");
			if (response == null) throw new ConnectException("Remote device not connected.");

			for (String s: response) {
				if (s.contains(";")) {
					// The first line containing ";" decides the result: its first field equal to 1
					// means enabled. With no such line, the throw below is wrapped like every
					// other failure.
					int receivedValue = Integer.valueOf(s.split(";")[0]);
					return receivedValue == 1;
				}
			}
			
			throw new CommandException("MBS SPR bad response");

		} catch (Exception e) {
			throw new CommandException(e);
		}				
	}
	
	/**
	 * Modify the Serial Parameters table index.
	 * @param id
	 * @throws ConnectException
	 * @throws CommandException
	 */
	public void setMBSSerialParameterId(int id) throws ConnectException, CommandException {
		try {
			String response[] = this.remoteDevice.executeRemoteCommand(commandPrefix + "MBS SPR " + String.valueOf(id));
			if (response == null) throw new ConnectException("Remote device not connected.");
		} catch (Exception e) {
			throw new CommandException(e);
		}
	}
	
	/**
	 * Return the ModBus serial parameter ID.
	 * @return ModBus serial parameter ID.
	 */
	public int getMBSSerialParameterId() throws ConnectException, CommandException {
		try {
			String response[] = this.remoteDevice.executeRemoteCommand(commandPrefix + "MBS SPR");
			if (response == null) throw new ConnectException("Remote device not connected.");

			for (String s: response) {
				if (s.contains(";")) {
					// The serial parameter id is the third ";" field of the first line containing
					// ";". `getMBSAddress` reads the address from the same position in its reply.
					return Integer.valueOf(s.split(";")[2]);				
				}
			}		
			throw new CommandException("MBS SPR bad response");
		} catch (Exception e) {
			throw new CommandException(e);
		}		
	}

	/**
	 * Set the modbus module logical address.
	 * @param address The logical address.
	 * @throws ConnectException
	 * @throws CommandException
	 */
	public void setMBSAddress(int address)	throws ConnectException, CommandException {
		try {
			// Only a missing reply is detected; the content of the reply is not checked.
			String response[] = this.remoteDevice.executeRemoteCommand(commandPrefix + "MBS ADR " + String.valueOf(address));
			if (response == null) throw new ConnectException("Remote device not connected.");
		} catch (Exception e) {
			throw new CommandException(e);
		}			
	}
	
	/**
	 * Return the ModBus module logical address.
	 * @return The ModBus module logical address.
	 */
	public int getMBSAddress() throws ConnectException, CommandException {
		try {
			String response[] = this.remoteDevice.executeRemoteCommand(commandPrefix + "MBS ADR");
			if (response == null) throw new ConnectException("Remote device not connected.");

			for (String s: response) {
				if (s.contains(";")) {
					return Integer.valueOf(s.split(";")[2]);				
				}
			}			
			throw new CommandException("MBS SPR bad response");
		} catch (Exception e) {
			throw new CommandException(e);
		}			
	}
	
	public void setReverberiVar(String varValue) throws CommandException {
		try {
			// The value is appended as it is after "MBS COM", and only a null reply is treated as
			// failure.
			String response[] = this.remoteDevice.executeRemoteCommand(commandPrefix + "MBS COM " + varValue);
			if (response == null) throw new CommandException("response is null");
		} catch (Exception e) {
			throw new CommandException(e);
		}			
	}
}
