/*
 * Reads parameters by one name, by an array of names, or all at once, failing with
 * ConfigurationException.
 */
package it.resis.elios4you.framework.devices;

public interface IConfigurationReader {
	Parameter read(String parameterName) throws ConfigurationException;
	Parameter[] read(String[] parameterNameArray) throws ConfigurationException;
	Parameter[] readAll() throws ConfigurationException;
}
