/*
 * Small replacement of the ksoap2 library (org.ksoap2), written for this project because no
 * registry serves ksoap2. It writes the request SoapObject into the SOAP body and reads the answer
 * body back into SoapObjects.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.Writer;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Envelope whose body is a SoapObject. The request is written as
 * &lt;Method xmlns="namespace"&gt;&lt;property&gt;value&lt;/property&gt;...&lt;/Method&gt;; the answer's first body
 * element (the &lt;MethodResponse&gt;) becomes bodyIn, its child elements its properties.
 */
public class SoapSerializationEnvelope extends SoapEnvelope
{
	/**
	 * True for .NET (ASMX) services: the properties are written in the method's namespace instead of
	 * no namespace.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}

	@Override
	protected void writeBody(Writer writer) throws IOException
	{
		if (!(bodyOut instanceof SoapObject))
		{
			super.writeBody(writer);
			return;
		}

		SoapObject request = (SoapObject) bodyOut;
		String namespace = request.getNamespace() != null ? escape(request.getNamespace()) : "";
		String tag;
		if (dotNet)
		{
			// Default namespace: the properties inherit it
			tag = request.getName();
			writer.write("<" + tag + " xmlns=\"" + namespace + "\">");
		}
		else
		{
			// Prefixed namespace: the properties stay unqualified
			tag = "n0:" + request.getName();
			writer.write("<" + tag + " xmlns:n0=\"" + namespace + "\">");
		}

		for (int i = 0; i < request.getPropertyCount(); i++)
		{
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			writer.write("<" + name + ">");
			if (value != null) writer.write(escape(value.toString()));
			writer.write("</" + name + ">");
		}

		writer.write("</" + tag + ">");
	}

	@Override
	protected Object readBody(Element element)
	{
		return readElement(element);
	}

	/**
	 * An element with child elements becomes a SoapObject, any other its text.
	 */
	private static Object readElement(Element element)
	{
		if (firstChildElement(element, null) == null) return element.getTextContent();

		SoapObject soapObject = new SoapObject(element.getNamespaceURI(), localName(element));
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
				soapObject.addProperty(localName(n), readElement((Element) n));
		}
		return soapObject;
	}
}
