// Plain stand-in for the ad server; see the class comment.
package stubs.ads;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Plain stand-in for the ad server (host www.adserver.example, port 80, in activities/ad/AdHelper),
 * which cannot be had. Plain Java (JDK only), HTTP on 127.0.0.1. It serves what AdHelper reads:
 * the banner list /appbannerlist/list.txt (the id of the newest banner) and the banner pages
 * /appbann/appbanner<id>-<language>/ (index.html) that the app opens. The app reaches it through its
 * setting adServerAddress (default preferences) set to 127.0.0.1:<port>.
 *
 * Runs alone:  java stubs/ads/AdServerStandIn.java [port [bannerId]]   (defaults 8081, 1)
 * In process:  new AdServerStandIn(0) (0 = free port), start(), getPort(), stop().
 */
public class AdServerStandIn
{
	private static final Pattern BANNER = Pattern.compile("/appbann/+appbanner(\\d+)-(\\w+)/*(index\\.html)?");

	private final HttpServer server;
	private volatile int bannerId = 1;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * @param port TCP port on 127.0.0.1, 0 for a free one.
	 */
	public AdServerStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception
	{
		AdServerStandIn standIn = new AdServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		if (args.length > 1)
			standIn.setBannerId(Integer.parseInt(args[1]));
		standIn.start();
		System.out.println("Ad server stand-in on 127.0.0.1:" + standIn.getPort() + ", newest banner " + standIn.bannerId);
		new CountDownLatch(1).await();
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The id the banner list publishes (the newest banner). */
	public void setBannerId(int bannerId)
	{
		this.bannerId = bannerId;
	}

	/** Paths asked for, in order. */
	public List<String> getRequests()
	{
		synchronized (requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		String body = null;
		String type = "text/plain";
		if (path.equals("/appbannerlist/list.txt"))
			body = String.valueOf(bannerId);
		else
		{
			Matcher m = BANNER.matcher(path);
			if (m.matches() && Integer.parseInt(m.group(1)) <= bannerId)
			{
				body = "<html><body><h1>Banner " + m.group(1) + "</h1><p>language " + m.group(2) + "</p></body></html>";
				type = "text/html";
			}
		}
		byte[] data = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, data.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
	}
}
