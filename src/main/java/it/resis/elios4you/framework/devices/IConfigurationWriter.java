package it.resis.elios4you.framework.devices;

/**
 * Writes one parameter or an array. The overload with onlyModified returns an int.
 */
public interface IConfigurationWriter {
	void write(Parameter parameter) throws ConfigurationException;
	void write(Parameter[] parameterArray) throws ConfigurationException;
	int write(Parameter[] parameterArray, boolean onlyModified) throws ConfigurationException;
}
