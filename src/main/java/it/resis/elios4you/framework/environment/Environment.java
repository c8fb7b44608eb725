/*
 * Loads app-wide settings once from the raw XML resource named environment: a map of vendors keyed
 * by id, each filled by Vendor.load, and a map of named on/off feature flags. getInstance creates
 * the shared instance lazily, using double-checked locking on a volatile field. Callers then query
 * vendors and features, or record the active vendor in memory. Any failure while opening or
 * parsing is printed and swallowed, so an instance is still created even without its data.
 */
package it.resis.elios4you.framework.environment;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Environment {

    
    private static volatile Environment instance;
    private HashMap<String, Vendor> vendors;
    private HashMap<String, Boolean> features;
    private Vendor activeVendor;
    
    public Environment(Context context)
    {

    	try {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            InputStream environmentRawResource = resources.openRawResource(resources.getIdentifier("environment", "raw", packageName));
            try {
                load(environmentRawResource);
            } finally {
                // Closed in finally so the stream is released even when parsing throws.
                environmentRawResource.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The constructor publishes itself as the singleton, so calling it directly replaces the
        // instance that getInstance returns.
        instance = this;
    }
    
    public static Environment getInstance(Context context)
    {
        if(instance == null)
        {
            synchronized (Environment.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if(instance == null)
                {
                    instance = new Environment(context);
                }
            }
        }
        
        return instance;
    }
        
	private void load(InputStream inputStream) throws IOException, ParserConfigurationException, 
            SAXException, XPathExpressionException {		
		
	    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(inputStream);

        vendors = new HashMap<String, Vendor>();

        XPath xpath = XPathFactory.newInstance().newXPath();
        // Each child of environment/vendors is one vendor; a later vendor with the same id
        // replaces the earlier one.
        NodeList nodeList = (NodeList) xpath.compile("environment/vendors/*")
            .evaluate(document, XPathConstants.NODESET);

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element vendorElement = (Element) nodeList.item(i);
            Vendor v = new Vendor();
            v.load(vendorElement);
            vendors.put(v.getId(), v);
        }

        features = new HashMap<String, Boolean>();

        // get features list
        xpath = XPathFactory.newInstance().newXPath();
        nodeList = (NodeList) xpath.compile("environment/features/*").evaluate(document,
            XPathConstants.NODESET);

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            String feature = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
            // Only the exact string "true" enables a feature; values such as "TRUE" or "1" count
            // as disabled.
            boolean enabled = nodeList.item(i).getAttributes().getNamedItem("enabled")
                .getNodeValue().equals("true") ? true : false;
            features.put(feature, enabled);
        }

	}	
	
	public void setActiveVendor(Vendor v)
	{
		activeVendor = v;
	}
	
	public Vendor getActiveVendor()
	{
		return activeVendor;
	}

	public Vendor[] getVendors()
	{		
		return vendors.values().toArray(new Vendor[0]);
	}
	
	public boolean existsVendor(String vendorId)
	{
		return vendors.containsKey(vendorId);
	}
	
	public Vendor getVendor(String vendorId)
	{
		return vendors.get(vendorId);
	}
	
	/**
	 * Returns the configured flag when the feature is listed, otherwise defaultValue; an unlisted
	 * feature asked for with default true returns true.
	 */
	public boolean isFeatureEnabled(String featureName, boolean defaultValue)
	{
	    if (hasFeature(featureName))
		return features.get(featureName);
	    else
	    return defaultValue;	    		    
	}
	
	public boolean hasFeature(String featureName)
	{			
	    return features.containsKey(featureName);		
	}
}
