/*
 * Reads one device element from an XML configuration: its type attribute, plus each child of its
 * configuration element as a name/value Parameter kept in a map keyed by name.
 */
package it.resis.elios4you.framework.environment;

import it.resis.elios4you.framework.devices.Parameter;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceConfiguration {
	private String deviceType;
	private HashMap<String, Parameter> parameters = null;
	
	public void load(Element element) throws XPathExpressionException
	{
		deviceType = element.getAttribute("type");
		
		// get parameters
		parameters = new HashMap<String, Parameter>();
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		// A parameter whose name repeats overwrites the earlier one, so the last occurrence wins.
		NodeList nodeList = (NodeList)xpath.compile("configuration/*").evaluate(element, XPathConstants.NODESET);
		for(int i=0; i<nodeList.getLength(); i++)
		{
			Element parameterElement = (Element)nodeList.item(i);
			Parameter p = new Parameter(parameterElement.getAttribute("name"), parameterElement.getAttribute("value"));
			parameters.put(p.getName(), p);
		}				
	}
	
	public String getDeviceType()
	{		
		return deviceType;
	}

	public Parameter[] getParameters()
	{
		// Array order follows the HashMap, not document order. load must run first, since the map
		// is created there.
		return parameters.values().toArray(new Parameter[0]);
	}
}
