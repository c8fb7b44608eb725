/*
 * Adds to IConfiguration the operations for reading and writing through a replaceable reader and
 * writer. It also covers clearing modification flags, tracking whether the data is current through
 * isUpdated and invalidate, and copying from another configuration.
 */
package it.resis.elios4you.framework.devices;

public interface IDynamicConfiguration extends IConfiguration {
	void read(boolean invalidate) throws ConfigurationException;
	void read() throws ConfigurationException ;
	int write(boolean onlyModified) throws ConfigurationException;
	void write() throws ConfigurationException ;
	void clearModificationFlag();
	boolean isUpdated();
	void copyFrom(IDynamicConfiguration newConfiguration);
	void invalidate();
	IConfigurationReader getReader();
	void setReader(IConfigurationReader reader);
	IConfigurationWriter getWriter();
	void setWriter(IConfigurationWriter writer);
}
