/*
 * Implements IDynamicConfiguration over its own name-keyed map for the eight fixed names in
 * configurationParameterNameList. read() asks the reader for those names, stores each returned
 * parameter, then marks the data updated. invalidate() clears that mark, so read(true) means
 * invalidate then read. write sends every stored parameter to the writer with onlyModified passed
 * through and returns the writer's int result. readDemoData fills fixed values without the reader
 * and without setting updated. setParameter does nothing, and override always returns false.
 */
package it.resis.elios4you.framework.devices.powerreducer;

import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.devices.IConfigurationReader;
import it.resis.elios4you.framework.devices.IConfigurationWriter;
import it.resis.elios4you.framework.devices.IDynamicConfiguration;
import it.resis.elios4you.framework.devices.Parameter;

import java.util.HashMap;

public class PowerReducerConfiguration implements IDynamicConfiguration {

	public final static String[] configurationParameterNameList = { "PWM_MOD", "SPF_LDW", "SPF_SPW", "SPF_PIT", "SPF_PKP", "SPF_PKI", "SPF_PKD", "SPF_PRI" };
	protected IConfigurationReader reader;
	protected IConfigurationWriter writer;
	/**
	 * Set only by a completed read() and cleared only by invalidate().
	 */
	private boolean updated = false;
	private HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();

	@Override
	public IConfigurationReader getReader() {
		return reader;
	}

	@Override
	public void setReader(IConfigurationReader reader) {
		this.reader = reader;
	}

	@Override
	public IConfigurationWriter getWriter() {
		return writer;
	}

	@Override
	public void setWriter(IConfigurationWriter writer) {
		this.writer = writer;
	}

	@Override
	public void read() throws ConfigurationException {
		// The reader must be set first. Each returned parameter replaces the stored object under
		// its name, and names the reader omits keep their previous entries.
		for (Parameter parameter : reader.read(configurationParameterNameList))
			parameters.put(parameter.getName(), parameter);
		// Reached only if the reader did not throw, so a failed read leaves updated unchanged.
		updated = true;
	}

	public void readDemoData() {
		// Clearing first drops any entry not in the demo set.
		parameters.clear();
		parameters.put("PWM_MOD", new Parameter("PWM_MOD", 4));
		parameters.put("SPF_LDW", new Parameter("SPF_LDW", 1700));
		parameters.put("SPF_SPW", new Parameter("SPF_SPW", 0));
		parameters.put("SPF_PIT", new Parameter("SPF_PIT", 10));
		parameters.put("SPF_PKP", new Parameter("SPF_PKP", 10000));
		parameters.put("SPF_PKI", new Parameter("SPF_PKI", 0));
		parameters.put("SPF_PKD", new Parameter("SPF_PKD", 0));
		parameters.put("SPF_PRI", new Parameter("SPF_PRI", 0));
	}

	@Override
	public void read(boolean invalidate) throws ConfigurationException {
		if (invalidate) {
			invalidate();
		}
		read();
	}

	@Override
	public void write() throws ConfigurationException {
		// Passes onlyModified as false.
		write(false);
	}

	@Override
	public int write(boolean onlyModified) throws ConfigurationException {
		// The writer must be set. Parameters arrive in the map's iteration order, and their
		// modified flags are not cleared here.
		return writer.write(parameters.values().toArray(new Parameter[0]), onlyModified);
	}

	@Override
	public Parameter getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public Parameter[] getAllParameters() {
		return parameters.values().toArray(new Parameter[0]);
	}

	@Override
	public void clearModificationFlag() {
		// Resets the flag on each stored object; the reader and writer are not involved.
		for (Parameter parameter : parameters.values())
			parameter.clearModificationFlag();
	}

	@Override
	public boolean isUpdated() {
		return updated;
	}

	@Override
	public void copyFrom(IDynamicConfiguration newConfiguration) {
		Parameter newParameterArray[] = newConfiguration.getAllParameters();

		// Stores the source's objects themselves, so they are shared with the source. Entries
		// missing from the source are kept, and updated is not changed.
		for (Parameter newParameter : newParameterArray)
			parameters.put(newParameter.getName(), newParameter);
	}

	@Override
	public void invalidate() {
		this.updated = false;
	}

	@Override
	public void setParameter(Parameter param) {
	}

	@Override
	public boolean contains(String name) {
		return parameters.containsKey(name);
	}

	@Override
	public boolean override(Parameter[] parameters) {
		return false;
	}

}
