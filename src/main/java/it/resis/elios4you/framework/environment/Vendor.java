package it.resis.elios4you.framework.environment;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A vendor of the raw "environment" file:
 * <pre>
 * &lt;vendor id="00"&gt;                      id = chars 8-9 of the hardware mark
 *   &lt;preferences&gt;
 *     &lt;preference name="evo_view_enabled" type="Boolean" value="true"/&gt;   (String, Integer, Boolean)
 *   &lt;/preferences&gt;
 *   &lt;devices&gt;
 *     &lt;device type="elios4you"&gt;          type = RemoteDevice.getSignature()
 *       &lt;configuration&gt;
 *         &lt;parameter name="..." value="..."/&gt;
 *       &lt;/configuration&gt;
 *     &lt;/device&gt;
 *   &lt;/devices&gt;
 * &lt;/vendor&gt;
 * </pre>
 */
public class Vendor
{
	private String id;
	private Element element;
	private HashMap<String, DeviceConfiguration> deviceConfigurations = new HashMap<String, DeviceConfiguration>();

	public void load(Element element) throws XPathExpressionException
	{
		this.element = element;
		this.id = element.getAttribute("id");

		// device configurations, by device type
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodeList = (NodeList)xpath.compile("devices/*").evaluate(element, XPathConstants.NODESET);
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
			deviceConfiguration.load((Element)nodeList.item(i));
			deviceConfigurations.put(deviceConfiguration.getDeviceType(), deviceConfiguration);
		}
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Returns null when the vendor has no configuration for that device type.
	 */
	public DeviceConfiguration getDeviceConfiguration(String deviceType)
	{
		return deviceConfigurations.get(deviceType);
	}

	/**
	 * Copies the vendor's preferences into the default shared preferences, the ones LocalSettings
	 * reads. Types other than String, Integer and Boolean are skipped.
	 */
	public void loadPreferences(Context context) throws XPathExpressionException
	{
		Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodeList = (NodeList)xpath.compile("preferences/*").evaluate(element, XPathConstants.NODESET);
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element preference = (Element)nodeList.item(i);
			String name = preference.getAttribute("name");
			String value = preference.getAttribute("value");
			String type = preference.getAttribute("type");

			if (type.equals("String"))
				prefs.putString(name, value);
			else if (type.equals("Integer"))
				prefs.putInt(name, Integer.parseInt(value));
			else if (type.equals("Boolean"))
				prefs.putBoolean(name, Boolean.parseBoolean(value));
		}

		prefs.commit();
	}
}
