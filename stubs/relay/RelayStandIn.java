// Plain stand-in for the relay connection service; see the class comment.
package stubs.relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Plain stand-in for the relay connection service (the settings connServiceAddress and
 * connServicePort, smartconnection/RelayConnectionHelper.java). The maker's service cannot be had, so
 * this class (JDK only) answers RelayList and DevDiscover as the protocol page says and then carries
 * the simple-encrypted traffic to the device stand-in.
 *
 * One port on 127.0.0.1 serves both roles: "RelayList" gets "RelayListResp[127.0.0.1:<port>]" and the
 * socket is closed; "DevDiscover[serial:PIN:appId]" (or without appId) gets "DevDiscoverResp[OK]" when
 * the device on 127.0.0.1:devicePort reports that serial (@inf SN=) and that PIN (@PAR PIN), else
 * "DevDiscoverResp[ERR]". After OK the socket carries the app's traffic, encrypted with the PIN as the
 * meter does: each byte shifted by (sum of the PIN's bytes mod 256) mod 127 over a 127-symbol
 * alphabet. The stand-in decrypts what the app sends, hands it to the device in plain text and
 * encrypts the replies.
 *
 * Runs alone:  java stubs/relay/RelayStandIn.java [port [devicePort]]   (defaults 1433, 5001)
 * In process:  new RelayStandIn(0, deviceStandIn.getPort()) (0 = free port), start(), getPort(), stop().
 */
public class RelayStandIn
{
	private static final int ALPHABET = 127;
	private static final String READY = "ready...";

	private int port;
	private final int devicePort;
	private ServerSocket serverSocket;
	private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean running;

	public RelayStandIn(int port, int devicePort)
	{
		this.port = port;
		this.devicePort = devicePort;
	}

	public static void main(String[] args) throws Exception
	{
		final RelayStandIn relay = new RelayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 1433,
				args.length > 1 ? Integer.parseInt(args[1]) : 5001);
		relay.start();
		System.out.println("Relay stand-in on 127.0.0.1:" + relay.getPort() + ", device 127.0.0.1:" + relay.devicePort);
		final CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				relay.stop();
				stopped.countDown();
			}
		});
		stopped.await();
	}

	public int getPort()
	{
		return port;
	}

	/** The RelayList and DevDiscover requests received, in order. */
	public List<String> getRequests()
	{
		return requests;
	}

	public void start() throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		port = serverSocket.getLocalPort();
		running = true;
		startThread(new Runnable()
		{
			@Override
			public void run()
			{
				while (running)
				{
					try
					{
						final Socket app = serverSocket.accept();
						sockets.add(app);
						startThread(new Runnable()
						{
							@Override
							public void run()
							{
								serve(app);
							}
						});
					}
					catch (IOException e)
					{
						// closed by stop()
					}
				}
			}
		});
	}

	public void stop()
	{
		running = false;
		close(serverSocket);
		synchronized (sockets)
		{
			for (Socket socket : sockets)
				close(socket);
			sockets.clear();
		}
	}

	private static void startThread(Runnable body)
	{
		Thread thread = new Thread(body, "relay-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	private void serve(Socket app)
	{
		Socket device = null;
		try
		{
			InputStream in = app.getInputStream();
			OutputStream out = app.getOutputStream();
			String request;
			while ((request = readRequest(in)) != null)
			{
				requests.add(request);
				if (request.startsWith("RelayList"))
				{
					out.write(("RelayListResp[127.0.0.1:" + port + "]\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
					return;
				}
				String[] fields = request.substring(request.indexOf('[') + 1, request.lastIndexOf(']')).split(":");
				close(device);
				device = new Socket();
				sockets.add(device);
				device.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), devicePort), 3000);
				String serial = ask(device, "@inf", "SN=");
				String pin = ask(device, "@PAR PIN", "PAR PIN ");
				if (fields.length >= 2 && fields[0].equalsIgnoreCase(serial) && fields[1].equals(pin))
				{
					out.write("DevDiscoverResp[OK]".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					carry(app, device, pin);
					return;
				}
				out.write("DevDiscoverResp[ERR]".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
		catch (Exception e)
		{
			// app or device gone, or stand-in stopped
		}
		finally
		{
			close(app);
			close(device);
			sockets.remove(app);
			sockets.remove(device);
		}
	}

	/** One request: "RelayList" or "DevDiscover[...]", sent without a terminator; null at end of stream. */
	private static String readRequest(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
		{
			buffer.write(b);
			String text = buffer.toString("US-ASCII").trim();
			if (text.equals("RelayList") || (text.startsWith("DevDiscover[") && text.endsWith("]")))
				return text;
		}
		return null;
	}

	/** Sends a command to the device and returns the rest of the reply line that starts with prefix. */
	private static String ask(Socket device, String command, String prefix) throws IOException
	{
		device.getOutputStream().write((command + "\r").getBytes(StandardCharsets.US_ASCII));
		device.getOutputStream().flush();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while (!buffer.toString("US-ASCII").contains(READY) && (n = device.getInputStream().read(chunk)) != -1)
			buffer.write(chunk, 0, n);
		for (String line : buffer.toString("US-ASCII").split("\r\n"))
			if (line.startsWith(prefix))
				return line.substring(prefix.length()).trim();
		return null;
	}

	/** App to device decrypted, device to app encrypted, until either side closes. */
	private void carry(final Socket app, final Socket device, String pin) throws IOException
	{
		int sum = 0;
		for (byte b : pin.getBytes(StandardCharsets.US_ASCII))
			sum = (sum + b) & 0xff;
		final int shift = sum % ALPHABET;
		startThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					pump(device.getInputStream(), app.getOutputStream(), shift);
				}
				catch (IOException e)
				{
				}
				finally
				{
					close(app);
					close(device);
				}
			}
		});
		pump(app.getInputStream(), device.getOutputStream(), ALPHABET - shift);
	}

	private static void pump(InputStream from, OutputStream to, int shift) throws IOException
	{
		byte[] chunk = new byte[4096];
		int n;
		while ((n = from.read(chunk)) != -1)
		{
			for (int i = 0; i < n; i++)
				chunk[i] = (byte) ((chunk[i] + shift) % ALPHABET);
			to.write(chunk, 0, n);
			to.flush();
		}
	}
}
