// Plain stand-in for the energy meter (TCP commands and UDP discovery); see the class comment.
package stubs.device;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the energy meter the app drives: the device behind TCP port 5001 (settings
 * devicePort / staticAddress) and the UDP discovery answer on port 5002. The maker's meter cannot
 * be had, so this plain Java class (JDK only) answers each command of the protocol, in the form
 * the app's own parsers read (framework/remotedevice, framework/devices/redcap), from a state that
 * the app's writes change: parameters, clock, counters, relay, export control, schedules, power
 * reducer boost, Modbus, Wi-Fi settings, firmware images and a small RedCap plug network. Live values and the 15-minute history come from a simple model of a 3 kW photovoltaic
 * plant and a home that advances with the real time.
 *
 * Runs alone:  java stubs/device/DeviceStandIn.java [tcpPort [udpDiscoveryPort]]   (defaults 5001, 5002)
 * In process:  new DeviceStandIn(0) (0 = free port), setDiscoveryPort(0), start(), getPort(), stop().
 * Everything listens on 127.0.0.1 only.
 */
public class DeviceStandIn
{
	/** Serial number reported by @inf, discovery and RESET_WIFI. */
	public static final String SERIAL = "1A2B3C4D";
	/** The identity the app stores for this meter (ConnectionConfiguration deviceIdentity). */
	public static final String DEVICE_IDENTITY = "E4U-" + SERIAL;
	/** Hardware mark of @hwr: RedCap capable (01), RS485 (03), vendor 00, power reducer (char 11). */
	public static final String HARDWARE_MARK = "010000030001";
	/** Initial 4Cloud PIN (@PAR PIN). */
	public static final String DEFAULT_PIN = "12345";
	/** Firmware versions reported by @inf: 4.30.90 and 4.1.14, the versions of relations.dat. */
	public static final String FIRMWARE_TOP = "V1054build90";
	public static final String FIRMWARE_BOTTOM = "V1025build14";
	/** Days of history available when the stand-in is created. */
	public static final int HISTORY_DAYS = 10;

	private static final long QUARTER = 900; // seconds
	private static final String READY = "ready...";
	private static final String ERROR = "command error";

	// plug network device kinds (@DAT DEVHA / LSDBR type field)
	public static final int KIND_PLUG = 1;
	public static final int KIND_POWER_REDUCER = 2;
	public static final int KIND_REPEATER = 3;
	public static final int KIND_ENERGY_METER = 4;
	public static final int KIND_REMOTE_RELAY = 5;

	// relay modes, numbered as the @dat "REL Mode" line (the @rel MODE= line swaps 0 and 1)
	public static final int RELAY_MANUAL = 0;
	public static final int RELAY_AUTO = 1;
	public static final int RELAY_TIMER = 2;
	public static final int RELAY_EXPORT_CONTROL = 3;

	// power reducer states
	public static final int REDUCER_OFF = 0;
	public static final int REDUCER_BOOST = 1;
	public static final int REDUCER_AUTO = 2;

	/** One device of the RedCap plug network. Read by tests; changed only under the stand-in's lock. */
	public static class PlugDevice
	{
		public int id;
		public int kind;
		public String label;
		/** 0 manual, 1 auto, 2 timer */
		public int mode;
		/** manual state, 0 off 1 on */
		public int manualState;
		public int priority;
		/** thresholds in device units (W / 10), negative on the intaken side */
		public int activationThreshold = -100;
		public int activationDelay = 60;
		public int deactivationThreshold = -50;
		public int deactivationDelay = 60;
		public int minRuntime = 0;
		/** energy meter assignment mode (@PLG TAZ): 0 none, 1 and 2 by TAM, 3 storage */
		public int tazMode;
		public boolean online = true;
		public int rssi = -62;
		/** nominal load when on, W */
		public int load;
		/** actions per day (0 Monday) and half hour: 0 off, 1 on, 2 auto */
		public final int[][] schedule = new int[7][48];
		public boolean on;
		public double energyWh;
		long lastUpdate;

		PlugDevice(int id, int kind, String label, int load)
		{
			this.id = id;
			this.kind = kind;
			this.label = label;
			this.load = load;
		}
	}

	// --- network ---
	private int port;
	private int discoveryPort = 5002;
	private ServerSocket serverSocket;
	private DatagramSocket discoverySocket;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
	private final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
	private volatile boolean running;

	// --- state (guarded by this) ---
	private String hardwareMark = HARDWARE_MARK;
	private String firmwareTop = FIRMWARE_TOP;
	private String firmwareBottom = FIRMWARE_BOTTOM;
	private final Map<String, String> parameters = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final Map<String, String> wifiConfiguration = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final Map<Integer, byte[]> firmwareImages = Collections.synchronizedMap(new LinkedHashMap<Integer, byte[]>());
	private final List<String> commandLog = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> scanNetworks = Collections.synchronizedList(new ArrayList<String>());
	private long clockOffset;
	private boolean alarm1;
	private boolean alarm2;
	private double[] fixedLivePowers;
	private int resetWifiCount;

	// relay
	private int relayMode = RELAY_MANUAL;
	private int relayManualState;
	private int relayLow = -100;
	private int relayHigh = 50;
	private int relayLowDelay = 5;
	private int relayHighDelay = 5;
	private int relaySpf;
	private boolean relayAutoOn;
	private final int[][] relaySchedule = new int[7][48];

	// export control (@XPC)
	private String xpcPassword;
	private int xpcActivation = 70;
	private int xpcDeactivation = 57;
	private int xpcDelay = 60;
	private int xpcPeriod = 600;

	// power reducer
	private int reducerState = REDUCER_AUTO;
	private int boostLevel;
	private long boostEnd;
	private int boostSeconds;
	private final int[][] reducerSchedule = new int[7][48];

	// Modbus
	private int mbsEnabled;
	private int mbsSerialParameterId = 1;
	private int mbsAddress = 1;
	private String mbsCom = "0";

	// plug network
	private boolean plugsEnabled;
	private final List<PlugDevice> plugDevices = new ArrayList<PlugDevice>();
	private boolean bindingActive;
	private long bindingStart;
	private int bindingResult;
	private String lastBound;
	private int nextBindKind = KIND_PLUG;
	private long bindJoinDelay = 3000;
	private int sentPackets;

	// energy model: cumulative kWh per band (index 0..2) of produced, sold, bought at each record
	private final long originIndex;
	private long historyStartIndex;
	private final List<double[]> cumulative = new ArrayList<double[]>();
	private final double[] counterOffsets = new double[9];
	private static final double[] BASE = { 2500.0, 1100.0, 600.0, 1700.0, 700.0, 400.0, 900.0, 600.0, 1100.0 };
	private static final String[] COUNTER_TYPES = { "PROD", "SOLD", "BOUG" };

	/**
	 * @param port TCP port on 127.0.0.1, 0 for a free one.
	 */
	public DeviceStandIn(int port)
	{
		this.port = port;
		long now = System.currentTimeMillis() / 1000;
		originIndex = now / QUARTER - HISTORY_DAYS * 96L;
		historyStartIndex = originIndex;
		cumulative.add(BASE.clone());

		parameters.put("LANG", "1");
		parameters.put("HOL", "0");
		parameters.put("ZONE", "Europe/Rome");
		parameters.put("TZO", String.valueOf(ZoneId.of("Europe/Rome").getRules().getStandardOffset(Instant.now()).getTotalSeconds() / 60));
		parameters.put("NOM", "3.0");
		parameters.put("SPWR", "3.0");
		parameters.put("BIL", "0");
		parameters.put("PRI", "0.208");
		parameters.put("PRA", "0.126");
		parameters.put("VTT", "0");
		parameters.put("PF1", "0.22");
		parameters.put("PF23", "0.12");
		parameters.put("TS1", "37926");
		parameters.put("TS2", "13230");
		parameters.put("TS3", "0");
		parameters.put("TS4", "0");
		parameters.put("CUR", "0");
		parameters.put("ALR1", "Alarm1");
		parameters.put("ALR2", "Alarm2");
		parameters.put("BAL", "127.0.0.1");
		parameters.put("BPORT", "1433");
		parameters.put("PIN", DEFAULT_PIN);
		parameters.put("PATH", "/data");
		parameters.put("url", "http://127.0.0.1/publish");
		parameters.put("path", "/data");
		parameters.put("PWM_MOD", "4");
		parameters.put("SPF_LDW", "1700");
		parameters.put("SPF_SPW", "0");
		parameters.put("SPF_PIT", "10");
		parameters.put("SPF_PKP", "10000");
		parameters.put("SPF_PKI", "0");
		parameters.put("SPF_PKD", "0");
		parameters.put("SPF_PRI", "0");
		parameters.put("TAM", "0");
		parameters.put("ECP", "");
		parameters.put("ACT", "0");

		for (int[] day : reducerSchedule)
			Arrays.fill(day, REDUCER_AUTO);

		PlugDevice washer = new PlugDevice(1, KIND_PLUG, "Washer", 450);
		washer.manualState = 1;
		PlugDevice boiler = new PlugDevice(2, KIND_PLUG, "Boiler", 1200);
		boiler.mode = 1;
		PlugDevice meter = new PlugDevice(3, KIND_ENERGY_METER, "TA3", 0);
		meter.tazMode = 1;
		plugDevices.add(washer);
		plugDevices.add(boiler);
		plugDevices.add(meter);

		addScanNetwork("00:11:22:33:44:55", "HomeNetwork", 6, -55, "WPA2-PSK");
		addScanNetwork("00:11:22:33:44:66", "Neighbour", 11, -80, "WEP");
	}

	public DeviceStandIn(int port, int discoveryPort)
	{
		this(port);
		this.discoveryPort = discoveryPort;
	}

	public static void main(String[] args) throws Exception
	{
		int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 5001;
		int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5002;
		final DeviceStandIn standIn = new DeviceStandIn(tcpPort, udpPort);
		standIn.start();
		System.out.println("Device stand-in on 127.0.0.1:" + standIn.getPort() + " (UDP discovery " + standIn.getDiscoveryPort()
				+ "), serial " + SERIAL + ", identity " + DEVICE_IDENTITY + ", PIN " + DEFAULT_PIN + ", HWVER=" + HARDWARE_MARK);
		final CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				standIn.stop();
				stopped.countDown();
			}
		});
		stopped.await();
	}

	// ------------------------------------------------------------------ life cycle ---

	/** UDP discovery port (default 5002, 0 = free port); set before start(). */
	public void setDiscoveryPort(int discoveryPort)
	{
		this.discoveryPort = discoveryPort;
	}

	public int getDiscoveryPort()
	{
		return discoveryPort;
	}

	public int getPort()
	{
		return port;
	}

	public void start() throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(loopback, port));
		port = serverSocket.getLocalPort();
		discoverySocket = new DatagramSocket(new InetSocketAddress(loopback, discoveryPort));
		discoveryPort = discoverySocket.getLocalPort();
		running = true;
		startThread("device-accept", new Runnable()
		{
			@Override
			public void run()
			{
				acceptLoop();
			}
		});
		startThread("device-discovery", new Runnable()
		{
			@Override
			public void run()
			{
				discoveryLoop();
			}
		});
	}

	public void stop()
	{
		running = false;
		try
		{
			if (serverSocket != null)
				serverSocket.close();
		}
		catch (IOException e)
		{
		}
		if (discoverySocket != null)
			discoverySocket.close();
		synchronized (clients)
		{
			for (Socket socket : clients)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
				}
			}
			clients.clear();
		}
		Thread[] all;
		synchronized (threads)
		{
			all = threads.toArray(new Thread[0]);
		}
		for (Thread thread : all)
		{
			try
			{
				thread.join(2000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	private void startThread(String name, Runnable body)
	{
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		threads.add(thread);
		thread.start();
	}

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				final Socket socket = serverSocket.accept();
				clients.add(socket);
				if (!running)
				{
					socket.close();
					break;
				}
				startThread("device-client", new Runnable()
				{
					@Override
					public void run()
					{
						serve(socket);
					}
				});
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket)
	{
		try
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String command;
			while (running && (command = readCommand(in)) != null)
			{
				if (command.isEmpty())
					continue;
				commandLog.add(command);
				String[] words = command.split(" +");
				if (words[0].equalsIgnoreCase("@upg"))
				{
					receiveFirmware(words, in, out);
					continue;
				}
				String reply;
				synchronized (this)
				{
					reply = execute(command);
				}
				out.write(reply.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
		catch (IOException e)
		{
			// client gone or stand-in stopped
		}
		finally
		{
			clients.remove(socket);
			threads.remove(Thread.currentThread());
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** One command: the text up to "\r" (or "\n"); null at end of stream. */
	private static String readCommand(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
		{
			if (b == '\r' || b == '\n')
				return buffer.toString("US-ASCII").trim();
			buffer.write(b);
		}
		return buffer.size() > 0 ? buffer.toString("US-ASCII").trim() : null;
	}

	/** @upg id length: "@UPG START", the raw image, then "@UPG OK". */
	private void receiveFirmware(String[] words, InputStream in, OutputStream out) throws IOException
	{
		int id;
		int length;
		try
		{
			id = Integer.parseInt(words[1]);
			length = Integer.parseInt(words[2]);
		}
		catch (Exception e)
		{
			out.write(reply(ERROR).getBytes(StandardCharsets.US_ASCII));
			out.flush();
			return;
		}
		// no "ready..." here: the app reads up to "@UPG START" and then sends the image
		out.write("@UPG START\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		byte[] image = new byte[length];
		new DataInputStream(in).readFully(image);
		synchronized (this)
		{
			firmwareImages.put(id, image);
			// the module now runs the release the stand-in stands for
			if (id == 0)
				firmwareTop = FIRMWARE_TOP;
			else if (id == 1)
				firmwareBottom = FIRMWARE_BOTTOM;
		}
		out.write(reply("@UPG OK").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private void discoveryLoop()
	{
		byte[] buffer = new byte[256];
		while (running)
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				discoverySocket.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
				String answer = null;
				if (request.startsWith("Elios4you"))
				{
					String asked = request.substring("Elios4you".length()).trim().replace("\"", "");
					if (asked.isEmpty() || asked.equalsIgnoreCase(SERIAL) || asked.equalsIgnoreCase(DEVICE_IDENTITY))
						answer = "HELLO " + SERIAL;
				}
				else if (request.startsWith("RESET_WIFI"))
				{
					synchronized (this)
					{
						resetWifiCount++;
					}
					answer = "RESET_WIFI " + SERIAL;
				}
				if (answer != null)
				{
					byte[] data = answer.getBytes(StandardCharsets.US_ASCII);
					discoverySocket.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
				}
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	// ------------------------------------------------------------------ commands ---

	private static String reply(String... lines)
	{
		StringBuilder text = new StringBuilder();
		for (String line : lines)
			text.append(line).append("\r\n");
		return text.append(READY).toString();
	}

	private static String reply(List<String> lines)
	{
		return reply(lines.toArray(new String[0]));
	}

	private String execute(String command)
	{
		long now = System.currentTimeMillis();
		tick(now);
		if (!command.startsWith("@"))
			return reply(ERROR);
		String[] words = command.split(" +");
		String keyword = words[0].substring(1).toUpperCase(Locale.US);
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		String rest = command.length() > words[0].length() ? command.substring(words[0].length()).trim() : "";
		try
		{
			switch (keyword)
			{
				case "HWR":
					return reply("HWVER=" + hardwareMark);
				case "INF":
					return reply("FWTOP=" + firmwareTop, "FWBTM=" + firmwareBottom, "SN=" + SERIAL, "HW WIFI=GS1011MIPS",
							"S2W APP VERSION=2.5.1", "S2W GEPS VERSION=2.5.1", "S2W WLAN VERSION=2.5.1");
				case "WFI":
					return reply("RSSI=" + (-58 - (int) ((now / 5000) % 5)), "CH=6");
				case "SRV":
					return reply("INIT=OK", "LASTLOG=" + (now / 1000 - 60), "CPERR=0", "DNSERR=0", "CONNERR=0");
				case "SCA":
					return reply(new ArrayList<String>(scanNetworks));
				case "ME0":
					return reply("OK");
				case "WEL":
					return reply("WEL=1;0;3;0;1;0;0;2;0;0;0;1;");
				case "DAT":
					return reply(onlineData(now));
				case "MET":
					return history(Long.parseLong(args[0]), Integer.parseInt(args[1]), now);
				case "ME1":
					return historyRecord(historyStartIndex);
				case "ME2":
					return historyRecord(currentIndex(now));
				case "PAR":
					return parameter(rest);
				case "CFG":
					wifiConfiguration.put(args[0], rest.substring(args[0].length()).trim());
					return reply("CFG " + rest);
				case "CNT":
					return counters(args, now);
				case "REL":
					return relay(args, now);
				case "XPC":
					return exportControl(args);
				case "RLS":
					return schedule(relaySchedule, "RLS", args);
				case "PRS":
					return schedule(reducerSchedule, "PRS", args);
				case "BOO":
					return boost(Integer.parseInt(args[0]), Integer.parseInt(args[1]), now);
				case "ERS":
					historyStartIndex = currentIndex(now);
					return reply("ERS OK");
				case "CLK":
					return clock(args, now);
				case "MBS":
					return modbus(args);
				case "PLG":
					return plugs(args, now);
				default:
					return reply(ERROR);
			}
		}
		catch (RuntimeException e)
		{
			return reply(ERROR);
		}
	}

	private String parameter(String rest)
	{
		if (rest.isEmpty())
			return reply(ERROR);
		int space = rest.indexOf(' ');
		String name = space < 0 ? rest : rest.substring(0, space);
		if (name.equals("ALL"))
		{
			List<String> lines = new ArrayList<String>();
			synchronized (parameters)
			{
				for (Map.Entry<String, String> entry : parameters.entrySet())
					lines.add(parameterLine(entry.getKey(), entry.getValue()));
			}
			return reply(lines);
		}
		if (space < 0)
		{
			String value = parameters.get(name);
			return value == null ? reply(ERROR) : reply(parameterLine(name, value));
		}
		String value = rest.substring(space + 1).trim();
		if (isAlarmName(name) && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		parameters.put(name, value);
		return reply(parameterLine(name, value));
	}

	private static boolean isAlarmName(String name)
	{
		return name.equals("ALR1") || name.equals("ALR2");
	}

	private static String parameterLine(String name, String value)
	{
		if (isAlarmName(name))
			return "PAR " + name + " \"" + value + "\"";
		return value.isEmpty() ? "PAR " + name : "PAR " + name + " " + value;
	}

	// --- energy counters (device units: kWh x 100) ---

	private String counters(String[] args, long now)
	{
		double[] values = liveCumulative(now);
		if (args[0].equalsIgnoreCase("all"))
		{
			List<String> lines = new ArrayList<String>();
			for (int type = 0; type < 3; type++)
				for (int slot = 0; slot < 3; slot++)
					lines.add(counterLine(type, slot, values));
			return reply(lines);
		}
		int type = Arrays.asList(COUNTER_TYPES).indexOf(args[0].toUpperCase(Locale.US));
		int slot = Integer.parseInt(args[1].toUpperCase(Locale.US).replace("F", "")) - 1;
		if (type < 0 || slot < 0 || slot > 2)
			return reply(ERROR);
		if (args.length > 2)
		{
			double wanted = Double.parseDouble(args[2]) / 100.0;
			counterOffsets[type * 3 + slot] += wanted - values[type * 3 + slot];
			values = liveCumulative(now);
		}
		return reply(counterLine(type, slot, values));
	}

	private static String counterLine(int type, int slot, double[] values)
	{
		return "CNT " + COUNTER_TYPES[type] + " F" + (slot + 1) + " " + Math.round(values[type * 3 + slot] * 100.0);
	}

	// --- relay ---

	private String relay(String[] args, long now)
	{
		if (args.length > 0)
		{
			int action = Integer.parseInt(args[0]);
			if (action == 0 && args.length == 2)
			{
				relayMode = RELAY_MANUAL;
				relayManualState = Integer.parseInt(args[1]) == 0 ? 0 : 1;
			}
			else if (action == 1 && args.length >= 5)
			{
				relayLow = Integer.parseInt(args[1]);
				relayHigh = Integer.parseInt(args[2]);
				relayLowDelay = Integer.parseInt(args[3]);
				relayHighDelay = Integer.parseInt(args[4]);
				if (args.length > 5)
					relaySpf = Integer.parseInt(args[5]);
				relayMode = RELAY_AUTO;
			}
			else if (action == 1)
				relayMode = RELAY_AUTO;
			else if (action == 2)
				relayMode = RELAY_TIMER;
			else
				return reply(ERROR);
			tick(now);
		}
		List<String> lines = new ArrayList<String>();
		lines.add("REL=" + relayManualState);
		int mode = relayMode == RELAY_MANUAL ? 1 : relayMode == RELAY_AUTO ? 0 : relayMode;
		lines.add("MODE=" + mode);
		lines.add("LOW=" + relayLow);
		lines.add("HIGH=" + relayHigh);
		lines.add("LOW T=" + relayLowDelay);
		lines.add("HIGH T=" + relayHighDelay);
		lines.add("SPF=" + relaySpf);
		return reply(lines);
	}

	private String exportControl(String[] args)
	{
		if (args.length == 0)
		{
			String password = xpcPassword == null ? "" : xpcPassword;
			return reply("XPC", password + ";" + xpcActivation + ";" + xpcDeactivation + ";" + xpcDelay + ";" + xpcPeriod);
		}
		if (args.length == 1)
		{
			// @xpc <password|->: "-" switches export control off
			if (args[0].equals("-"))
			{
				xpcPassword = null;
				parameters.put("ECP", "");
				if (relayMode == RELAY_EXPORT_CONTROL)
				{
					relayMode = RELAY_MANUAL;
					relayManualState = 0;
				}
			}
			else
				xpcPassword = args[0];
			return reply("XPC", "OK");
		}
		String password = args[0].equals("-") ? null : args[0];
		int activation = Integer.parseInt(args[1]);
		int deactivation = Integer.parseInt(args[2]);
		int delay = Integer.parseInt(args[3]);
		int period = Integer.parseInt(args[4]);
		boolean valid = password != null && (xpcPassword == null || xpcPassword.equals(password))
				&& activation >= 50 && activation <= 90 && deactivation >= 40 && deactivation <= 70
				&& deactivation <= activation && delay >= 0 && delay <= 900 && period >= 60 && period <= 3600;
		if (!valid)
			// exactly two lines, the second holding INVALID, is what the app reads as a refusal
			return "XPC\r\nINVALID " + READY;
		xpcPassword = password;
		xpcActivation = activation;
		xpcDeactivation = deactivation;
		xpcDelay = delay;
		xpcPeriod = period;
		relayMode = RELAY_EXPORT_CONTROL;
		parameters.put("ECP", password);
		return reply("XPC", "OK");
	}

	// --- weekly schedules (@RLS / @PRS) ---

	private String schedule(int[][] schedule, String name, String[] args)
	{
		int day = Integer.parseInt(args[1]);
		if (args[0].equals("0"))
		{
			StringBuilder line = new StringBuilder(String.valueOf(day));
			for (int action : schedule[day])
				line.append(';').append(action);
			return reply(line.toString());
		}
		if (args[0].equals("1") && args.length >= 8)
		{
			schedule[day] = decodeWords(args, 2);
			return reply(name + " OK");
		}
		return reply(ERROR);
	}

	/** Six 8-digit hex words, 4 bits a half hour, the first slot in the lowest nibble. */
	private static int[] decodeWords(String[] args, int from)
	{
		int[] actions = new int[48];
		for (int w = 0; w < 6; w++)
		{
			long word = Long.parseLong(args[from + w], 16);
			for (int k = 0; k < 8; k++)
				actions[w * 8 + k] = (int) ((word >> (4 * k)) & 0xF);
		}
		return actions;
	}

	// --- power reducer boost ---

	private String boost(int type, int value, long now)
	{
		if (type == 0)
		{
			// 65535: forced off; any other value returns to automatic
			reducerState = value == 0xFFFF ? REDUCER_OFF : REDUCER_AUTO;
		}
		else if (value > 0)
		{
			reducerState = REDUCER_BOOST;
			boostLevel = Math.min(type, 10000);
			boostSeconds = value;
			boostEnd = now + value * 1000L;
		}
		else
			reducerState = REDUCER_AUTO;
		return reply("BOO " + type + " " + value);
	}

	// --- clock ---

	private String clock(String[] args, long now)
	{
		if (args.length >= 6)
		{
			LocalDateTime set = LocalDateTime.of(Integer.parseInt(args[2]), Integer.parseInt(args[1]), Integer.parseInt(args[0]),
					Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
			clockOffset = set.toInstant(ZoneOffset.UTC).toEpochMilli() - now;
		}
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.US);
		LocalDateTime utc = LocalDateTime.ofInstant(Instant.ofEpochMilli(now + clockOffset), ZoneOffset.UTC);
		return reply("UTC: " + utc.format(format), "LOCAL: " + utc.plusMinutes(intParameter("TZO", 0)).format(format));
	}

	// --- Modbus ---

	private String modbus(String[] args)
	{
		String key = args[0].toUpperCase(Locale.US);
		if (args.length > 1)
		{
			switch (key)
			{
				case "ENA":
					mbsEnabled = Integer.parseInt(args[1]) == 0 ? 0 : 1;
					return reply("MBS ENA " + mbsEnabled);
				case "SPR":
					mbsSerialParameterId = Integer.parseInt(args[1]);
					return reply("MBS SPR " + mbsSerialParameterId);
				case "ADR":
					mbsAddress = Integer.parseInt(args[1]);
					return reply("MBS ADR " + mbsAddress);
				case "COM":
					mbsCom = args[1];
					return reply("MBS COM " + mbsCom);
				default:
					return reply(ERROR);
			}
		}
		switch (key)
		{
			case "ENA":
				return reply(mbsEnabled + ";ENA;" + mbsEnabled);
			case "SPR":
				return reply(mbsEnabled + ";SPR;" + mbsSerialParameterId);
			case "ADR":
				return reply(mbsEnabled + ";ADR;" + mbsAddress);
			case "COM":
				return reply(mbsEnabled + ";COM;" + mbsCom);
			default:
				return reply(ERROR);
		}
	}

	// --- RedCap plug network (@PLG): "PLG", payload lines, "", "ready..." ---

	private static String plugReply(List<String> payload)
	{
		List<String> lines = new ArrayList<String>();
		lines.add("PLG");
		lines.addAll(payload);
		lines.add("");
		return reply(lines);
	}

	private static String plugReply(String payload)
	{
		return plugReply(Collections.singletonList(payload));
	}

	private String plugs(String[] args, long now)
	{
		String sub = args.length > 0 ? args[0].toUpperCase(Locale.US) : "";
		List<String> payload = new ArrayList<String>();
		switch (sub)
		{
			case "ENA":
				if (args.length > 1)
					plugsEnabled = Integer.parseInt(args[1]) == 1;
				return plugReply((plugsEnabled ? 1 : 0) + ";");
			case "STS":
				sentPackets++;
				return plugReply((plugsEnabled ? 1 : 0) + ";" + (plugsEnabled ? 1 : 0) + ";1;" + (bindingActive ? 4 : 6) + ";0;"
						+ bindingResult + ";" + sentPackets + ";" + sentPackets + ";0;0;0;" + plugDevices.size() + ";");
			case "ALL":
			{
				int slot = 0;
				for (PlugDevice device : plugDevices)
				{
					if (!isSwitch(device))
						continue;
					payload.add(slot++ + ";" + device.id + ";" + device.mode + ";" + device.priority + ";" + device.activationThreshold + ";"
							+ device.activationDelay + ";" + device.deactivationThreshold + ";" + device.deactivationDelay + ";"
							+ device.minRuntime + ";" + device.label + ";0");
				}
				for (; slot < 8; slot++)
					payload.add(slot + ";255;0;0;0;0;0;0;0;;0");
				return plugReply(payload);
			}
			case "GET":
			{
				int slot = 0;
				for (PlugDevice device : plugDevices)
				{
					if (!isSwitch(device))
						continue;
					if (args.length < 2 || device.id == Integer.parseInt(args[1]))
						payload.add(slot + ";" + device.id + ";" + device.kind + ";" + schedulerMode(device, now) + ";"
								+ (device.online ? 1 : 0) + ";" + (device.on ? 1 : 0) + ";" + power(device, now) + ";"
								+ Math.round(device.energyWh) + ";" + device.rssi);
					slot++;
				}
				return plugReply(payload);
			}
			case "MODE":
			{
				PlugDevice device = findDevice(Integer.parseInt(args[1]));
				if (device == null)
					return plugReply("ERR;");
				int mode = Integer.parseInt(args[2]);
				if (mode == 0 && args.length > 3)
					device.manualState = Integer.parseInt(args[3]) == 0 ? 0 : 1;
				if (mode == 1 && args.length >= 9)
				{
					device.activationThreshold = Integer.parseInt(args[4]);
					device.activationDelay = Integer.parseInt(args[5]);
					device.deactivationThreshold = Integer.parseInt(args[6]);
					device.deactivationDelay = Integer.parseInt(args[7]);
					device.minRuntime = Integer.parseInt(args[8]);
				}
				device.mode = mode;
				tick(now);
				return plugReply("OK;");
			}
			case "SCH":
			{
				PlugDevice device = findDevice(Integer.parseInt(args[1]));
				if (device == null)
					return plugReply("ERR;");
				if (args.length >= 9)
				{
					device.schedule[Integer.parseInt(args[2])] = decodeWords(args, 3);
					return plugReply("OK;");
				}
				StringBuilder line = new StringBuilder(device.id + ";7");
				for (int day = 0; day < 7; day++)
				{
					if (day > 0)
						line.append(';').append(day);
					for (int action : device.schedule[day])
						line.append(';').append(Integer.toHexString(action).toUpperCase(Locale.US));
				}
				return plugReply(line.toString());
			}
			case "LBL":
			{
				PlugDevice device = findDevice(Integer.parseInt(args[1]));
				if (device == null)
					return plugReply("ERR;");
				device.label = args.length > 2 ? args[2] : "";
				return plugReply("OK;");
			}
			case "UBD":
			{
				PlugDevice device = findDevice(Integer.parseInt(args[1]));
				if (device == null)
					return plugReply(args[1] + ";ERR;");
				plugDevices.remove(device);
				return plugReply(args[1] + ";OK;");
			}
			case "666":
				plugDevices.clear();
				bindingActive = false;
				lastBound = null;
				return plugReply("OK;");
			case "DBR":
				if (!bindingActive)
				{
					bindingActive = true;
					bindingStart = now;
					bindingResult = 0;
					lastBound = null;
				}
				return plugReply("OK;");
			case "TAZ":
			{
				PlugDevice device = findDevice(Integer.parseInt(args[1]));
				if (device == null || device.kind != KIND_ENERGY_METER)
					return plugReply("ERR;");
				device.tazMode = Integer.parseInt(args[2]);
				return plugReply("OK;");
			}
			default:
				return plugReply("ERR;");
		}
	}

	private static boolean isSwitch(PlugDevice device)
	{
		return device.kind == KIND_PLUG || device.kind == KIND_REMOTE_RELAY;
	}

	private PlugDevice findDevice(int id)
	{
		for (PlugDevice device : plugDevices)
			if (device.id == id)
				return device;
		return null;
	}

	private int schedulerMode(PlugDevice device, long now)
	{
		return device.mode == 2 ? device.schedule[dayOfWeek(now)][halfHour(now)] : 15;
	}

	/** Watts the device reports: a switched load when on, or the line an energy meter measures. */
	private int power(PlugDevice device, long now)
	{
		if (device.kind == KIND_ENERGY_METER)
		{
			double[] p = livePowers(now);
			switch (tazType(device))
			{
				case "P":
					return (int) Math.round(p[0] * 1000);
				case "C":
					return (int) Math.round(p[1] * 1000);
				case "S":
					return (int) Math.round(Math.abs(p[1] - p[0]) * 1000);
				default:
					return 0;
			}
		}
		if (!device.on || device.load == 0)
			return 0;
		return device.load + (int) (device.load * 0.03 * Math.sin(now / 3000.0 + device.id));
	}

	private String tazType(PlugDevice device)
	{
		int tam = intParameter("TAM", 0);
		switch (device.tazMode)
		{
			case 1:
				return tam == 1 ? "C" : "P";
			case 2:
				return tam == 2 ? "C" : "S";
			case 3:
				return "A";
			default:
				return "N";
		}
	}

	// ------------------------------------------------------------------ @dat ---

	private List<String> onlineData(long now)
	{
		double[] p = livePowers(now);
		double produced = p[0];
		int reducer = reducerPower(produced, p[1], now);
		// the power reducer's load is part of the consumption
		double consumed = p[1] + reducer / 10000.0 * intParameter("SPF_LDW", 1700) / 1000.0;
		double bought = Math.max(consumed - produced, 0);
		double sold = Math.max(produced - consumed, 0);
		double[] c = liveCumulative(now);
		List<String> lines = new ArrayList<String>();
		int n = 0;
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.US);
		lines.add(n++ + ";UTC Time;" + LocalDateTime.ofInstant(Instant.ofEpochMilli(now + clockOffset), ZoneOffset.UTC).format(format) + ";");
		lines.add(n++ + ";Produced Power;" + kilo(produced) + ";kW");
		lines.add(n++ + ";Produced Energy;" + kilo(c[0] + c[1] + c[2]) + ";kWh");
		for (int band = 0; band < 3; band++)
			lines.add(n++ + ";Produced Energy F" + (band + 1) + ";" + kilo(c[band]) + ";kWh");
		lines.add(n++ + ";Consumed Power;" + kilo(consumed) + ";kW");
		lines.add(n++ + ";Consumed Energy;" + kilo(consumedTotal(c)) + ";kWh");
		for (int band = 0; band < 3; band++)
			lines.add(n++ + ";Consumed Energy F" + (band + 1) + ";" + kilo(consumedBand(c, band)) + ";kWh");
		lines.add(n++ + ";Bought Power;" + kilo(bought) + ";kW");
		lines.add(n++ + ";Bought Energy;" + kilo(c[6] + c[7] + c[8]) + ";kWh");
		for (int band = 0; band < 3; band++)
			lines.add(n++ + ";Bought Energy F" + (band + 1) + ";" + kilo(c[6 + band]) + ";kWh");
		lines.add(n++ + ";Sold Power;" + kilo(sold) + ";kW");
		lines.add(n++ + ";Sold Energy;" + kilo(c[3] + c[4] + c[5]) + ";kWh");
		for (int band = 0; band < 3; band++)
			lines.add(n++ + ";Sold Energy F" + (band + 1) + ";" + kilo(c[3 + band]) + ";kWh");
		lines.add(n++ + ";Alarm 1;" + (alarm1 ? 1 : 0) + ";");
		lines.add(n++ + ";Alarm 2;" + (alarm2 ? 1 : 0) + ";");
		lines.add(n++ + ";Power Alarm;0;");
		lines.add(n++ + ";Relay state;" + (isRelayOn() ? 1 : 0) + ";");
		lines.add(n++ + ";REL Mode;" + relayMode + ";");
		lines.add(n++ + ";REL Ssv;" + relaySchedule[dayOfWeek(now)][halfHour(now)] + ";");
		lines.add(n++ + ";REL Warning;0;");
		lines.add(n++ + ";Reducer Power;" + reducer + ";");
		lines.add(n++ + ";Boost Active;" + (reducerState == REDUCER_BOOST ? 1 : 0) + ";");
		lines.add(n++ + ";Boost Remaining;" + boostRemaining(now) + ";");
		lines.add(n++ + ";Boost Delay;" + (reducerState == REDUCER_BOOST ? boostSeconds : 0) + ";");
		lines.add(n++ + ";PR Load Warning;0;");
		lines.add(n++ + ";PR Ssv;" + reducerSsv(now) + ";");
		if (mbsEnabled == 1)
		{
			lines.add(n++ + ";MBS;1;1;");
			lines.add(n++ + ";MBSVAR;" + (int) Math.round(sold * 1000) + ";" + (int) Math.round(bought * 1000) + ";"
					+ (60 + (int) ((now / 60000) % 20)) + ";25;1;0");
		}
		int act = intParameter("ACT", 0);
		if (act > 0)
		{
			lines.add(n++ + ";Acc Ena;" + act + ";");
			lines.add(n++ + ";Acc Power;" + kilo(produced * 0.4) + ";kW");
		}
		lines.add(n++ + ";RCAP;" + (plugsEnabled ? 1 : 0) + ";");
		if (plugsEnabled)
		{
			lines.add(n++ + ";DBR;" + (bindingActive ? 1 : 0) + ";");
			if (lastBound != null)
				lines.add(n++ + ";" + lastBound);
			for (PlugDevice device : plugDevices)
				lines.add(n++ + ";DEVHA" + device.id + ";" + device.kind + ";" + device.mode + ";" + schedulerMode(device, now) + ";"
						+ (device.online ? 1 : 0) + ";" + (device.on ? 1 : 0) + ";" + power(device, now) + ";"
						+ Math.round(device.energyWh) + ";" + device.rssi + ";0;" + device.label);
			int taz = 1;
			for (PlugDevice device : plugDevices)
			{
				if (device.kind != KIND_ENERGY_METER || taz > 3)
					continue;
				lines.add(n++ + ";TAZ" + taz++ + ";" + device.id + ";0;" + tazType(device) + ";" + (device.online ? 1 : 0) + ";" + device.rssi);
			}
		}
		return lines;
	}

	private static String kilo(double value)
	{
		return String.format(Locale.US, "%.3f", value);
	}

	private int reducerPower(double produced, double consumed, long now)
	{
		switch (reducerSsv(now))
		{
			case REDUCER_OFF:
				return 0;
			case REDUCER_BOOST:
				return reducerState == REDUCER_BOOST ? boostLevel : 10000;
			default:
				double load = Math.max(intParameter("SPF_LDW", 1700), 1);
				// diverts most of the surplus that would be sold
				double surplus = (produced - consumed) * 1000 * 0.8;
				return (int) Math.max(0, Math.min(10000, surplus / load * 10000));
		}
	}

	private int boostRemaining(long now)
	{
		if (reducerState == REDUCER_BOOST)
			return (int) Math.max(0, (boostEnd - now) / 1000);
		return reducerState == REDUCER_OFF ? 0xFFFF : 0;
	}

	private int reducerSsv(long now)
	{
		if (reducerState != REDUCER_AUTO)
			return reducerState;
		return reducerSchedule[dayOfWeek(now)][halfHour(now)];
	}

	// ------------------------------------------------------------------ simulation ---

	/** Advances what depends on time: boost expiry, binding, relay and plug states, plug energy. */
	private void tick(long now)
	{
		if (reducerState == REDUCER_BOOST && now >= boostEnd)
			reducerState = REDUCER_AUTO;
		if (bindingActive && now - bindingStart >= bindJoinDelay)
		{
			int id = 1;
			for (PlugDevice device : plugDevices)
				id = Math.max(id, device.id + 1);
			String[] names = { "", "PLUG", "REDUCER", "REPEATER", "TA", "RELAY" };
			String name = nextBindKind >= 1 && nextBindKind <= 5 ? names[nextBindKind] : "DEVICE";
			PlugDevice device = new PlugDevice(id, nextBindKind, name + id, nextBindKind == KIND_PLUG ? 300 : 0);
			device.lastUpdate = now;
			plugDevices.add(device);
			bindingActive = false;
			bindingResult = 1;
			lastBound = "LSDBR" + id + ";" + nextBindKind + ";OK;";
		}
		double[] p = livePowers(now);
		double exchange = (p[1] - p[0]) * 1000; // W, positive when bought
		int slotAction = relaySchedule[dayOfWeek(now)][halfHour(now)];
		if (relayMode == RELAY_AUTO || (relayMode == RELAY_TIMER && slotAction == 2))
		{
			if (exchange < relayLow * 10)
				relayAutoOn = true;
			else if (exchange > relayHigh * 10)
				relayAutoOn = false;
		}
		else if (relayMode == RELAY_EXPORT_CONTROL)
		{
			double nominal = doubleParameter("NOM", 3.0) * 1000;
			if (p[0] * 1000 > nominal * xpcActivation / 100.0)
				relayAutoOn = true;
			else if (p[0] * 1000 < nominal * xpcDeactivation / 100.0)
				relayAutoOn = false;
		}
		for (PlugDevice device : plugDevices)
		{
			if (device.lastUpdate > 0 && device.on)
				device.energyWh += power(device, now) * (now - device.lastUpdate) / 3600000.0;
			device.lastUpdate = now;
			int action = device.mode == 2 ? device.schedule[dayOfWeek(now)][halfHour(now)] : -1;
			if (device.mode == 0)
				device.on = device.manualState == 1;
			else if (device.mode == 1 || action == 2)
			{
				if (exchange < device.activationThreshold * 10)
					device.on = true;
				else if (exchange > device.deactivationThreshold * 10)
					device.on = false;
			}
			else
				device.on = action == 1;
		}
	}

	private boolean relayOn(long now)
	{
		switch (relayMode)
		{
			case RELAY_MANUAL:
				return relayManualState == 1;
			case RELAY_TIMER:
				int action = relaySchedule[dayOfWeek(now)][halfHour(now)];
				return action == 2 ? relayAutoOn : action == 1;
			default:
				return relayAutoOn;
		}
	}

	private ZoneId zone()
	{
		try
		{
			return ZoneId.of(parameters.get("ZONE"));
		}
		catch (Exception e)
		{
			return ZoneId.of("Europe/Rome");
		}
	}

	private int dayOfWeek(long now)
	{
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(now + clockOffset), zone()).getDayOfWeek().getValue() - 1;
	}

	private int halfHour(long now)
	{
		ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now + clockOffset), zone());
		return time.getHour() * 2 + time.getMinute() / 30;
	}

	private int intParameter(String name, int fallback)
	{
		try
		{
			return (int) Double.parseDouble(parameters.get(name));
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	private double doubleParameter(String name, double fallback)
	{
		try
		{
			return Double.parseDouble(parameters.get(name));
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	private static double hash(long a, long b)
	{
		long x = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL;
		x ^= x >>> 31;
		x *= 0xBF58476D1CE4E5B9L;
		x ^= x >>> 29;
		return (x >>> 11) / (double) (1L << 53);
	}

	/** Produced and consumed power (kW) of the model at the epoch second t, by local time of day. */
	private static double[] modelPowers(long t)
	{
		ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochSecond(t), ZoneId.of("Europe/Rome"));
		double h = time.getHour() + time.getMinute() / 60.0 + time.getSecond() / 3600.0;
		long day = time.toLocalDate().toEpochDay();
		double cloud = 0.55 + 0.45 * hash(1, day);
		double produced = 0;
		if (h > 6 && h < 20)
			produced = 3.0 * 0.85 * Math.sin(Math.PI * (h - 6) / 14) * cloud * (0.92 + 0.08 * hash(2, t / QUARTER));
		double consumed = 0.25 + 0.6 * Math.exp(-Math.pow((h - 8) / 1.2, 2)) + 1.2 * Math.exp(-Math.pow((h - 20) / 1.8, 2))
				+ 0.4 * Math.exp(-Math.pow((h - 13) / 1.0, 2)) + 0.15 * hash(3, t / QUARTER);
		return new double[] { produced, consumed };
	}

	/** Italian tariff band (0 = F1, 1 = F2, 2 = F3) at the epoch second t. */
	private static int band(long t)
	{
		ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochSecond(t), ZoneId.of("Europe/Rome"));
		int day = time.getDayOfWeek().getValue();
		int hour = time.getHour();
		if (day == 7 || hour >= 23 || hour < 7)
			return 2;
		if (day == 6)
			return 1;
		return hour >= 8 && hour < 19 ? 0 : 1;
	}

	/** Energies of the quarter ending at record index i: produced, sold, bought (kWh) and its band. */
	private static double[] quarter(long index)
	{
		long middle = index * QUARTER - QUARTER / 2;
		double[] p = modelPowers(middle);
		double produced = p[0] * 0.25;
		double net = (p[1] - p[0]) * 0.25;
		return new double[] { produced, Math.max(-net, 0), Math.max(net, 0), band(middle) };
	}

	private long currentIndex(long now)
	{
		return now / 1000 / QUARTER;
	}

	/** Cumulative band counters (P1..P3, S1..S3, B1..B3) at record index, offsets included. */
	private double[] cumulativeAt(long index)
	{
		int i = (int) (index - originIndex);
		while (cumulative.size() <= i)
		{
			double[] previous = cumulative.get(cumulative.size() - 1);
			double[] next = previous.clone();
			double[] q = quarter(originIndex + cumulative.size());
			int band = (int) q[3];
			next[band] += q[0];
			next[3 + band] += q[1];
			next[6 + band] += q[2];
			cumulative.add(next);
		}
		double[] values = cumulative.get(Math.max(i, 0)).clone();
		for (int k = 0; k < 9; k++)
			values[k] += counterOffsets[k];
		return values;
	}

	private double[] liveCumulative(long now)
	{
		long index = currentIndex(now);
		double[] values = cumulativeAt(index);
		double fraction = (now / 1000.0 - index * QUARTER) / QUARTER;
		double[] q = quarter(index + 1);
		int band = (int) q[3];
		values[band] += q[0] * fraction;
		values[3 + band] += q[1] * fraction;
		values[6 + band] += q[2] * fraction;
		return values;
	}

	private double[] livePowers(long now)
	{
		if (fixedLivePowers != null)
			return fixedLivePowers.clone();
		double[] p = modelPowers(now / 1000);
		double wobble = 1 + 0.03 * Math.sin(now / 7000.0);
		return new double[] { p[0] * wobble, p[1] * (2 - wobble) };
	}

	private static double consumedBand(double[] c, int band)
	{
		return c[band] + c[6 + band] - c[3 + band];
	}

	private static double consumedTotal(double[] c)
	{
		return consumedBand(c, 0) + consumedBand(c, 1) + consumedBand(c, 2);
	}

	// ------------------------------------------------------------------ history ---

	private String historyLine(long index)
	{
		double[] c = cumulativeAt(index);
		double[] p = modelPowers(index * QUARTER - QUARTER / 2);
		StringBuilder line = new StringBuilder(String.valueOf(index * QUARTER));
		double[] fields = {
				c[0] + c[1] + c[2], p[0],
				c[6], c[7], c[8], c[6] + c[7] + c[8], Math.max(p[1] - p[0], 0),
				c[3] + c[4] + c[5], Math.max(p[0] - p[1], 0),
				consumedBand(c, 0), consumedBand(c, 1), consumedBand(c, 2), consumedTotal(c), p[1] };
		for (double field : fields)
			line.append(';').append(kilo(field));
		line.append(';').append(alarm1 ? 1 : 0).append(';').append(alarm2 ? 1 : 0);
		return line.toString();
	}

	private String historyRecord(long index)
	{
		return reply(historyLine(index));
	}

	private String history(long fromSeconds, int count, long now)
	{
		List<String> lines = new ArrayList<String>();
		long last = currentIndex(now);
		for (int k = 0; k < Math.min(count, 2000); k++)
		{
			long t = fromSeconds + k * QUARTER;
			if (t % QUARTER != 0)
				continue;
			long index = t / QUARTER;
			if (index >= historyStartIndex && index <= last)
				lines.add(historyLine(index));
		}
		return reply(lines);
	}

	// ------------------------------------------------------------------ accessors for tests ---

	/** Live parameter table of @PAR (name to value, ALR1/ALR2 without quotes); tests may change it. */
	public Map<String, String> getParameters()
	{
		return parameters;
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	/** Values received by @cfg (ssid, sec, key, dhcp, ip, mask, gw, dns, apply). */
	public Map<String, String> getWifiConfiguration()
	{
		return wifiConfiguration;
	}

	/** Firmware images received by @upg, by module id. */
	public Map<Integer, byte[]> getFirmwareImages()
	{
		return firmwareImages;
	}

	/** Every command received, in order. */
	public List<String> getCommandLog()
	{
		synchronized (commandLog)
		{
			return new ArrayList<String>(commandLog);
		}
	}

	public synchronized String getHardwareMark()
	{
		return hardwareMark;
	}

	/** Changes the @hwr mark (e.g. an unknown hardware or another vendor). */
	public synchronized void setHardwareMark(String hardwareMark)
	{
		this.hardwareMark = hardwareMark;
	}

	public synchronized String getFirmwareTop()
	{
		return firmwareTop;
	}

	public synchronized String getFirmwareBottom()
	{
		return firmwareBottom;
	}

	/** Changes the @inf firmware versions ("V<n>build<b>"), e.g. to an older release. */
	public synchronized void setFirmwareVersions(String top, String bottom)
	{
		firmwareTop = top;
		firmwareBottom = bottom;
	}

	/** Relay mode as the @dat REL Mode line: 0 manual, 1 auto, 2 timer, 3 export control. */
	public synchronized int getRelayMode()
	{
		return relayMode;
	}

	public synchronized int getRelayManualState()
	{
		return relayManualState;
	}

	public synchronized boolean isRelayOn()
	{
		return relayOn(System.currentTimeMillis());
	}

	/** Relay automatic edges in device units (W / 10, negative on the intaken side) and delays. */
	public synchronized int[] getRelayThresholds()
	{
		return new int[] { relayLow, relayHigh, relayLowDelay, relayHighDelay, relaySpf };
	}

	/** Export control as the @XPC line: password;activation;deactivation;delay;period. */
	public synchronized String getExportControl()
	{
		return (xpcPassword == null ? "" : xpcPassword) + ";" + xpcActivation + ";" + xpcDeactivation + ";" + xpcDelay + ";" + xpcPeriod;
	}

	/** The 48 half-hour actions of a day (0 Monday) of the relay schedule. */
	public synchronized int[] getRelaySchedule(int day)
	{
		return relaySchedule[day].clone();
	}

	/** The 48 half-hour actions of a day (0 Monday) of the power reducer schedule. */
	public synchronized int[] getPowerReducerSchedule(int day)
	{
		return reducerSchedule[day].clone();
	}

	/** 0 forced off, 1 boost, 2 automatic. */
	public synchronized int getPowerReducerState()
	{
		tick(System.currentTimeMillis());
		return reducerState;
	}

	/** Energy counter in device units (kWh x 100); type PROD, SOLD or BOUG, slot 1 to 3. */
	public synchronized long getCounter(String type, int slot)
	{
		int t = Arrays.asList(COUNTER_TYPES).indexOf(type);
		return Math.round(liveCumulative(System.currentTimeMillis())[t * 3 + slot - 1] * 100.0);
	}

	/** The meter's clock (UTC epoch ms). */
	public synchronized long getClockMillis()
	{
		return System.currentTimeMillis() + clockOffset;
	}

	public synchronized void setClockMillis(long utcMillis)
	{
		clockOffset = utcMillis - System.currentTimeMillis();
	}

	/** Time (epoch ms) of the oldest history record (@me1); moved to now by @ERS. */
	public synchronized long getHistoryStartMillis()
	{
		return historyStartIndex * QUARTER * 1000;
	}

	/** History line (as @met sends it) of the record at that 15-minute time, epoch ms. */
	public synchronized String getHistoryLine(long timeMillis)
	{
		return historyLine(timeMillis / 1000 / QUARTER);
	}

	/** Fixes the live produced and consumed power (kW) instead of the model's; the history keeps the model. */
	public synchronized void setLivePowers(double producedKw, double consumedKw)
	{
		fixedLivePowers = new double[] { producedKw, consumedKw };
	}

	public synchronized void setAlarms(boolean alarm1, boolean alarm2)
	{
		this.alarm1 = alarm1;
		this.alarm2 = alarm2;
	}

	public synchronized int getMbsEnabled()
	{
		return mbsEnabled;
	}

	public synchronized int getMbsSerialParameterId()
	{
		return mbsSerialParameterId;
	}

	public synchronized int getMbsAddress()
	{
		return mbsAddress;
	}

	public synchronized String getMbsCom()
	{
		return mbsCom;
	}

	public synchronized boolean isPlugsEnabled()
	{
		return plugsEnabled;
	}

	public synchronized void setPlugsEnabled(boolean enabled)
	{
		plugsEnabled = enabled;
	}

	/** The plug network (live objects; read them, change them through commands). */
	public synchronized List<PlugDevice> getPlugDevices()
	{
		return new ArrayList<PlugDevice>(plugDevices);
	}

	public synchronized PlugDevice getPlugDevice(int id)
	{
		return findDevice(id);
	}

	/** Kind of the device that joins the next binding (@PLG DBR): 1 plug, 4 energy meter, 5 relay... */
	public synchronized void setNextBindKind(int kind)
	{
		nextBindKind = kind;
	}

	/** Delay between @PLG DBR and the device joining (default 3000 ms). */
	public synchronized void setBindJoinDelayMillis(long delay)
	{
		bindJoinDelay = delay;
	}

	/** Networks listed by @sca, as "BSSID, SSID, CH, TYPE, RSSI, SECURITY" lines. */
	public List<String> getScanNetworks()
	{
		return scanNetworks;
	}

	public void addScanNetwork(String bssid, String ssid, int channel, int rssi, String security)
	{
		scanNetworks.add(bssid + ", " + ssid + ", " + channel + ", INFRA, " + rssi + ", " + security);
	}

	/** How many RESET_WIFI requests arrived by UDP. */
	public synchronized int getResetWifiCount()
	{
		return resetWifiCount;
	}
}
