/*
 * Parses an XML configuration, from a file path or an input stream, into a DOM document, and then
 * either copies its typed entries into Android shared preferences or reads single values by
 * element name through XPath. One of the open methods must succeed before loadAll or getString is
 * called, because both read the stored document. loadAll writes the configuration entries to the
 * default preferences, commits them, and then fills a named preferences file if the XML has a
 * sharedPreferences section. Two static helpers give streams from an asset or a raw resource to
 * pass to open.
 */
package it.resis.elios4you.framework.utilities;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationLoader {
	  
	/**
	 * Parsed document shared by loadAll, loadSharedPreferences and getString; null until an open
	 * call succeeds.
	 */
	private Document document;
	/**
	 * Set by open and used only by getString; loadAll and loadSharedPreferences compile with their
	 * own XPath instances.
	 */
	private XPath xpath;
	
	public final String TAG = "ConfigurationLoader";
	
	public void open(String path) throws Exception {
		InputStream configurationStream = null;
		try {
			File file = new File(path);
			// A missing file returns without error and leaves document and xpath as they were,
			// null if no earlier open succeeded.
			if (!file.exists()) return;
			
			configurationStream = new FileInputStream(path);
			
			DocumentBuilder builder = newDocumentBuilder();
			document = builder.parse(configurationStream);
			
			xpath = XPathFactory.newInstance().newXPath();
		}
		catch (Exception e) {
			// Any failure, including a parse error, is wrapped in a plain Exception; the finally
			// block still closes the stream.
			throw new Exception(e);
		}
		finally {
			if (configurationStream != null) configurationStream.close();
		}
	}
	
	public void open(InputStream is) throws Exception {
		try {
			DocumentBuilder builder = newDocumentBuilder();
			document = builder.parse(is);
			
			xpath = XPathFactory.newInstance().newXPath();
		}
		catch (Exception e){
			throw new Exception(e);
		}
		finally{
			// The caller's stream is closed whether parsing succeeds or fails, so it cannot be
			// read again afterwards.
			is.close();
		}
	}
	
	/**
	 * Crea un DocumentBuilder che non risolve entità esterne
	 */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// If the parser rejects these features, the exception is caught and the builder is
			// still created with the parser's default settings.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {
			// il parser non supporta queste feature
		}
		return factory.newDocumentBuilder();
	}
	
	public void loadAll(Context context) throws XPathExpressionException {
		
		Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expression = xpath.compile("/configurations/configuration/*");
		
		// Selects every child element of each configuration element under the configurations root.
		NodeList nodes = (NodeList) expression.evaluate(document, XPathConstants.NODESET);
		
		for(int i = 0; i < nodes.getLength(); i++) {
			String name = nodes.item(i).getNodeName();
			// The value comes from the element's first child, normally its text, so each entry
			// must contain text and also carry a type attribute.
			String value = nodes.item(i).getFirstChild().getNodeValue();
			String type = nodes.item(i).getAttributes().getNamedItem("type").getNodeValue();
			
			// Types other than String, Integer and Boolean are skipped; a non-numeric Integer
			// value throws before commit, so none of the entries are saved.
			if (type.equals("String")) {
				prefs.putString(name, value);
			}
			else if (type.equals("Integer")) {
				prefs.putInt(name, Integer.parseInt(value));
			}
			else if (type.equals("Boolean")) {
				prefs.putBoolean(name, Boolean.parseBoolean(value));
			}
		}
		
		// The default preferences are committed before the named set is loaded.
		prefs.commit();
	
		loadSharedPreferences(context);
	}
	
	private void loadSharedPreferences(Context context) throws XPathExpressionException {	
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expression = xpath.compile("/configurations/sharedPreferences");
		Node sharedPrefHeader = (Node) expression.evaluate(document, XPathConstants.NODE);
		// Without a sharedPreferences element, only the default preferences are written.
		if (sharedPrefHeader == null) return;
		
		expression = xpath.compile("/configurations/sharedPreferences/*");
		NodeList nodes = (NodeList) expression.evaluate(document, XPathConstants.NODESET);
		
		// The name attribute chooses the preferences file, which is opened in private mode.
		String preferencesName = sharedPrefHeader.getAttributes().getNamedItem("name").getNodeValue();
		Editor prefs = context.getSharedPreferences(preferencesName,  Context.MODE_PRIVATE).edit();
		
		for(int i = 0; i < nodes.getLength(); i++) {
			String name = nodes.item(i).getNodeName();
			// Unlike loadAll, the value here comes from a value attribute, not from the element's
			// text.
			String value = nodes.item(i).getAttributes().getNamedItem("value").getNodeValue();
			String type = nodes.item(i).getAttributes().getNamedItem("type").getNodeValue();
			
			if (type.equals("String")) {
				prefs.putString(name, value);
			}
			else if (type.equals("Integer")) {
				prefs.putInt(name, Integer.parseInt(value));
			}
			else if (type.equals("Boolean")) {
				prefs.putBoolean(name, Boolean.parseBoolean(value));
			}
		}
		
		prefs.commit();
	}
	
	public boolean getBoolean(String name) {
		// parseBoolean gives false for null and for any text other than "true" in any letter case.
		return Boolean.parseBoolean(getString(name));
	}
	
	public int getInteger(String name) {
		// Throws NumberFormatException when the value is absent or not a whole number.
		return Integer.parseInt(getString(name));
	}
	
	public String getString(String name) {
		try {
			// The lookup path starts at a root element named configuration; if the element is not
			// found, node is null.
			Node node = (Node)xpath.evaluate("/configuration/" + name, document, XPathConstants.NODE);
			return node.getChildNodes().item(0).getNodeValue();
		}
		catch (XPathExpressionException e) {
			// Only an invalid expression built from name leads to null here.
			return null;
		}
	}
   
    public static InputStream getStreamFromAsset(Context c, String asset) throws IOException {
    	AssetManager assetManager = c.getAssets();
    	return assetManager.open(asset);
    }
    
    public static InputStream getStreamFromRawResource(Context c, String resource) throws IOException {
    	InputStream is = null;
    	
    	try {
    		//ottengo l'id della risorsa dal nome
    		String packageName = c.getPackageName();
    		Resources resources = c.getResources(); 
    		
    		// getIdentifier returns 0 when no raw resource has that name; openRawResource then
    		// throws, the exception is caught, and null is returned.
    		int resourceId = resources.getIdentifier(resource, "raw", packageName);
    		is = resources.openRawResource(resourceId);
    		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return is;
    }

}
