/*
 * Small replacement of the ksoap2 library (org.ksoap2), written for this project because no
 * registry serves ksoap2. It holds only what the app's web service code calls: a SOAP 1.2 envelope
 * whose body is written and read by SoapSerializationEnvelope.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SOAP envelope: bodyOut is the object sent, bodyIn the object read from the answer's Body.
 */
public class SoapEnvelope
{
	/** SOAP 1.2, the only version this replacement speaks */
	public static final int VER12 = 120;

	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version)
	{
		this.version = version;
	}

	/**
	 * Writes the whole envelope, UTF-8 encoded.
	 */
	public void write(OutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		writer.write("<soap:Envelope xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"" + XSD + "\" xmlns:soap=\"" + ENV2003 + "\">");
		writer.write("<soap:Body>");
		writeBody(writer);
		writer.write("</soap:Body>");
		writer.write("</soap:Envelope>");
		writer.flush();
	}

	/**
	 * Reads an answer envelope and sets bodyIn from the first element of its Body. A SOAP Fault is
	 * thrown as an IOException carrying the fault's text.
	 */
	public void parse(InputStream in) throws IOException
	{
		Document document;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Invalid SOAP answer: " + e.getMessage(), e);
		}

		Element body = firstChildElement(document.getDocumentElement(), "Body");
		if (body == null) throw new IOException("SOAP answer without Body");

		Element content = firstChildElement(body, null);
		if (content == null) throw new IOException("SOAP answer with an empty Body");
		if ("Fault".equals(localName(content)))
			throw new IOException("SOAP fault: " + faultText(content));

		bodyIn = readBody(content);
	}

	/**
	 * Writes bodyOut inside the Body element; this base class writes it as text.
	 */
	protected void writeBody(Writer writer) throws IOException
	{
		if (bodyOut != null) writer.write(escape(bodyOut.toString()));
	}

	/**
	 * Turns the first element of the answer's Body into bodyIn; this base class keeps its text.
	 */
	protected Object readBody(Element element)
	{
		return element.getTextContent();
	}

	/**
	 * XML escaping of a text or attribute value.
	 */
	public static String escape(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Texts of the fault's leaf elements (code, reason...), separated by spaces.
	 */
	private static String faultText(Element fault)
	{
		StringBuilder sb = new StringBuilder();
		NodeList elements = fault.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element e = (Element) elements.item(i);
			if (firstChildElement(e, null) != null) continue;
			if (sb.length() > 0) sb.append(' ');
			sb.append(e.getTextContent().trim());
		}
		return sb.toString();
	}

	protected static String localName(Node node)
	{
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * First child element with the given local name (any name when null).
	 */
	protected static Element firstChildElement(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n))))
				return (Element) n;
		}
		return null;
	}
}
