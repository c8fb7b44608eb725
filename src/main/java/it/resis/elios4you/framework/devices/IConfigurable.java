/*
 * Gives access to a dynamic configuration and a context name string.
 */
package it.resis.elios4you.framework.devices;

public interface IConfigurable {
	public IDynamicConfiguration getConfiguration();
	public String getConfigurationContextName();
}
