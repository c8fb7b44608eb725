/*
 * Map of parameters of any type, keyed by string.
 */
package it.resis.elios4you.framework.remotedevice.connectivity;

import java.util.HashMap;
import java.util.Map;

public class Configuration {
	
	private Map<String, Object> parameters = null;
	
	public Configuration() {
		parameters = new HashMap<String, Object>();
	}
	
	public void addParameter(String key, Object value) {
		parameters.put(key, value);
	}
	
	/**
	 * Replaces only a key that is already present; a missing key is ignored.
	 */
	public void editParameter(String key, String value) {
		if (parameters.containsKey(key)) {
			parameters.remove(key);
			parameters.put(key, value);
		}
	}
	
	public void clear() {
		parameters.clear();
	}
	
	public Object getParameter(String key) {
		return parameters.get(key);
	}
	
	/**
	 * Casts the value, so a value that is not a String throws ClassCastException; a missing key
	 * gives null.
	 */
	public String getParameterAsString(String key) {
		return (String) parameters.get(key);
	}
}
