// Small working replacement of the maker's SOAP web services; see the class comment.
package stubs.webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the maker's web services that the app calls through framework/webservices (SOAP 1.2,
 * .NET ASMX style, base URL = the app's setting webServicesBaseUrl): the page ApplicationService.asmx
 * (UserRegistration, RawFileUploader, SendMessageToHelpdeskWithSession, BackupFile, ExistBackupFile,
 * GetBackupFile) and the page ApplicationUpdate.asmx (CheckUpdate, GetPackageExtended). The maker's
 * services cannot be had, so this plain Java class (JDK only, com.sun.net.httpserver on 127.0.0.1)
 * does the work of each of these methods and keeps what it is sent in its folder:
 *
 *   registrations/DEVICEID.txt          the userData of UserRegistration
 *   sessions/SESSIONID/FILENAME         each file of RawFileUploader
 *   sessions/SESSIONID/message.txt      the fields of SendMessageToHelpdeskWithSession (name=value)
 *   backups/EMAIL/FILENAME, password    the file of BackupFile and the password it is kept under
 *   packages/NAME.major.minor.build[.x] packages placed there by hand, answered by CheckUpdate (the
 *                                       newest of that NAME) and GetPackageExtended (by signature)
 *
 * Answers follow the shapes the app's parsers read: the result is the first child of the
 * METHODResponse element; "OK", "TRUE", "FALSE", "WRONG_KEY" (wrong backup password) and "BAD_EMAIL"
 * are the codes; an unknown method, package or request gives a SOAP fault. A GET of a page answers
 * 200 (the app's reachability check). The securityKey parameter is not checked.
 *
 * Runs alone:  java stubs/webservices/WebServicesStandIn.java [port [folder]]   (defaults 8080, ./webservices-data)
 * In process:  new WebServicesStandIn(0, folder) (0 = free port), start(), getBaseUrl(), stop().
 */
public class WebServicesStandIn
{
	public static final String APPLICATION_SERVICE = "ApplicationService.asmx";
	public static final String APPLICATION_UPDATE = "ApplicationUpdate.asmx";

	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	private int port;
	private final File folder;
	private HttpServer server;
	private ExecutorService executor;

	/**
	 * @param port TCP port on 127.0.0.1, 0 for a free one.
	 * @param folder where what the app sends is kept and where packages are placed (packages/).
	 */
	public WebServicesStandIn(int port, File folder)
	{
		this.port = port;
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "webservices-data");
		final WebServicesStandIn standIn = new WebServicesStandIn(port, folder);
		standIn.start();
		System.out.println("Web services stand-in at " + standIn.getBaseUrl() + " (folder " + folder.getAbsolutePath() + ")");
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

	public void start() throws IOException
	{
		new File(folder, "packages").mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				serve(exchange);
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
	}

	public int getPort()
	{
		return port;
	}

	/** The value for the app's webServicesBaseUrl setting. */
	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + port + "/";
	}

	public File getFolder()
	{
		return folder;
	}

	// ------------------------------------------------------------------ HTTP ---

	private void serve(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String page = path.substring(path.lastIndexOf('/') + 1);
			if (!page.equals(APPLICATION_SERVICE) && !page.equals(APPLICATION_UPDATE))
			{
				send(exchange, 404, "text/plain", "Not found");
				return;
			}
			if (exchange.getRequestMethod().equals("GET"))
			{
				send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + page + "</h1></body></html>");
				return;
			}
			String namespace = "http://tempuri.org/";
			String method = "";
			try
			{
				Element call = readCall(exchange.getRequestBody());
				namespace = call.getNamespaceURI() != null ? call.getNamespaceURI() : "";
				method = localName(call);
				Map<String, String> p = new LinkedHashMap<String, String>();
				for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n.getNodeType() == Node.ELEMENT_NODE)
						p.put(localName(n), n.getTextContent());
				}
				Object result = call(page, method, p);
				send(exchange, 200, "application/soap+xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + escape(namespace) + "\">"
						+ element(method + "Result", result) + "</" + method + "Response>"));
			}
			catch (Exception e)
			{
				send(exchange, 500, "application/soap+xml; charset=utf-8", envelope("<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code>"
						+ "<soap:Reason><soap:Text xml:lang=\"en\">" + escape(method + ": " + e.getMessage()) + "</soap:Text></soap:Reason></soap:Fault>"));
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private static Element readCall(InputStream in) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
		Element body = firstElement(document.getDocumentElement(), "Body");
		Element call = body == null ? null : firstElement(body, null);
		if (call == null)
			throw new IllegalArgumentException("no call in the SOAP body");
		return call;
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static String envelope(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>";
	}

	/** A text result, or a map of named fields (a complex result). */
	@SuppressWarnings("unchecked")
	private static String element(String name, Object value)
	{
		StringBuilder xml = new StringBuilder("<" + name + ">");
		if (value instanceof Map)
		{
			for (Map.Entry<String, String> field : ((Map<String, String>) value).entrySet())
				xml.append(element(field.getKey(), field.getValue()));
		}
		else
			xml.append(escape(String.valueOf(value)));
		return xml.append("</" + name + ">").toString();
	}

	// ------------------------------------------------------------------ methods ---

	private Object call(String page, String method, Map<String, String> p) throws Exception
	{
		if (page.equals(APPLICATION_SERVICE))
		{
			switch (method)
			{
				case "UserRegistration":
					write(new File(folder, "registrations/" + safe(p.get("deviceId")) + ".txt"), p.get("userData").getBytes(StandardCharsets.UTF_8));
					return "OK";
				case "RawFileUploader":
					write(new File(folder, "sessions/" + safe(p.get("sessionId")) + "/" + safe(p.get("fileName"))), Base64.getMimeDecoder().decode(p.get("buffer")));
					return "OK";
				case "SendMessageToHelpdeskWithSession":
					StringBuilder message = new StringBuilder();
					for (Map.Entry<String, String> field : p.entrySet())
					{
						if (!field.getKey().equals("securityKey"))
							message.append(field.getKey()).append('=').append(field.getValue()).append('\n');
					}
					String session = p.get("debugSessionId") == null || p.get("debugSessionId").isEmpty() ? "no-session" : p.get("debugSessionId");
					write(new File(folder, "sessions/" + safe(session) + "/message.txt"), message.toString().getBytes(StandardCharsets.UTF_8));
					return "OK";
				case "BackupFile":
					return backupFile(p.get("userEmail"), p.get("password"), p.get("buffer"), p.get("fileName"));
				case "ExistBackupFile":
					return existBackupFile(p.get("userEmail"), p.get("password"), p.get("fileName"));
				case "GetBackupFile":
					if (!existBackupFile(p.get("userEmail"), p.get("password"), p.get("fileName")).equals("TRUE"))
						return "";
					return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(backupFolder(p.get("userEmail")), safe(p.get("fileName"))).toPath()));
			}
		}
		else
		{
			switch (method)
			{
				case "CheckUpdate":
					return checkUpdate(p.get("imei"), p.get("guid"), p.get("currentPackageSignature"));
				case "GetPackageExtended":
					File file = findPackage(p.get("packageSignature"));
					if (file == null)
						throw new IllegalArgumentException("no package " + p.get("packageSignature"));
					Map<String, String> result = new LinkedHashMap<String, String>();
					result.put("PackageSignature", p.get("packageSignature"));
					result.put("BinaryData", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
					return result;
			}
		}
		throw new IllegalArgumentException("unknown method " + method + " on " + page);
	}

	/** The backup replaces the previous one of that e-mail, and the password goes with it. */
	private String backupFile(String email, String password, String buffer, String fileName)
	{
		if (!validEmail(email))
			return "BAD_EMAIL";
		try
		{
			File backups = backupFolder(email);
			write(new File(backups, safe(fileName)), Base64.getMimeDecoder().decode(buffer));
			write(new File(backups, "password"), password.getBytes(StandardCharsets.UTF_8));
			return "OK";
		}
		catch (Exception e)
		{
			return "EXCEPTION";
		}
	}

	private String existBackupFile(String email, String password, String fileName) throws IOException
	{
		if (!validEmail(email))
			return "BAD_EMAIL";
		File backups = backupFolder(email);
		if (!new File(backups, safe(fileName)).isFile())
			return "FALSE";
		String kept = new String(Files.readAllBytes(new File(backups, "password").toPath()), StandardCharsets.UTF_8);
		return kept.equals(password) ? "TRUE" : "WRONG_KEY";
	}

	/** The newest package of the same name; an update is needed when it is newer than the current one. */
	private Map<String, String> checkUpdate(String imei, String guid, String current)
	{
		int[] currentVersion = version(current);
		String name = current.substring(0, current.indexOf('.'));
		String newest = current;
		int[] newestVersion = currentVersion;
		File[] files = new File(folder, "packages").listFiles();
		for (File file : files == null ? new File[0] : files)
		{
			int[] v = version(file.getName());
			if (v != null && file.getName().startsWith(name + ".") && compare(v, newestVersion) > 0)
			{
				newestVersion = v;
				newest = name + "." + v[0] + "." + v[1] + "." + v[2];
			}
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("NeedUpdate", String.valueOf(newestVersion != currentVersion));
		result.put("Guid", guid);
		result.put("Imei", imei);
		result.put("NewVersionSignature", newest);
		return result;
	}

	private File findPackage(String signature)
	{
		int[] wanted = version(signature);
		File[] files = new File(folder, "packages").listFiles();
		for (File file : files == null ? new File[0] : files)
		{
			int[] v = version(file.getName());
			if (v != null && wanted != null && compare(v, wanted) == 0 && file.getName().startsWith(signature.substring(0, signature.indexOf('.') + 1)))
				return file;
		}
		return null;
	}

	/** major, minor, build of NAME.major.minor.build[.ext], or null. */
	private static int[] version(String signature)
	{
		String[] parts = signature.split("\\.");
		if (parts.length < 4)
			return null;
		try
		{
			return new int[] { Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]) };
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static int compare(int[] a, int[] b)
	{
		for (int i = 0; i < 3; i++)
		{
			if (a[i] != b[i])
				return Integer.compare(a[i], b[i]);
		}
		return 0;
	}

	// ------------------------------------------------------------------ helpers ---

	private File backupFolder(String email)
	{
		return new File(folder, "backups/" + safe(email));
	}

	private static boolean validEmail(String email)
	{
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** A name sent by the app made safe as one file name. */
	private static String safe(String name)
	{
		String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._@+-]", "_");
		return s.isEmpty() || s.startsWith(".") ? "_" + s : s;
	}

	private static void write(File file, byte[] data) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private static String escape(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String localName(Node node)
	{
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static Element firstElement(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n))))
				return (Element) n;
		}
		return null;
	}
}
