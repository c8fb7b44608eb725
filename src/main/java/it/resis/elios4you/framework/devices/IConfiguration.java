package it.resis.elios4you.framework.devices;

/**
 * Parameter store keyed by name, holding one Parameter per name.
 */
public interface IConfiguration {
	boolean contains(String name);
	
	Parameter getParameter(String name);
	
	Parameter[] getAllParameters();
	
	void setParameter(Parameter param);

	/**
	 * 
	 * @param newParameters
	 *            array of parameters to copy/update into the configuration
	 * @return true if any parameter was added or changed
	 */
	boolean override(Parameter[] newParameters);

	@Override
	String toString();
}
