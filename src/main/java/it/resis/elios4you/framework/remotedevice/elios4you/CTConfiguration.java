/*
 * Keeps a local cache of device parameters, keyed by name, for the names in
 * configurationParameterNameList. read pulls those names through the injected reader and marks the
 * cache updated, and write pushes every cached parameter through the injected writer. setReader
 * and setWriter must be called before read and write, since neither field has a default.
 * invalidate only lowers the updated flag, so cached values stay readable until a later read
 * replaces them.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.devices.IConfigurationReader;
import it.resis.elios4you.framework.devices.IConfigurationWriter;
import it.resis.elios4you.framework.devices.IDynamicConfiguration;
import it.resis.elios4you.framework.devices.Parameter;

import java.util.HashMap;

public class CTConfiguration implements IDynamicConfiguration {

	protected IConfigurationReader reader;
	protected IConfigurationWriter writer;

	@Override
	public IConfigurationReader getReader() {
		return this.reader;
	}

	@Override
	public void setReader(IConfigurationReader reader) {
		this.reader = reader;
	}

	@Override
	public IConfigurationWriter getWriter() {
		return this.writer;
	}

	@Override
	public void setWriter(IConfigurationWriter writer) {
		this.writer = writer;
	}

	@Override
	public void read() throws ConfigurationException {
		// Only names in configurationParameterNameList are requested; a name returned twice keeps
		// the last one, and entries missing from the reply stay in the map from earlier reads.
		Parameter[] parameters = this.reader
				.read(configurationParameterNameList);

		for (Parameter p : parameters)
			this.parameters.put(p.getName(), p);

		this.updated = true;
	}

	@Override
	public void read(boolean forceToRefresh) throws ConfigurationException {
		// Forcing clears updated first, so if the read then throws, isUpdated reports false
		// instead of presenting the older values as current.
		if (forceToRefresh)
			this.invalidate();

		this.read();
	}

	@Override
	public void write() throws ConfigurationException {
		this.write(false);
	}

	@Override
	public int write(boolean onlyModified) throws ConfigurationException {
		// The writer receives every cached parameter together with the flag, and the returned
		// count is whatever the writer reports.
		return this.writer.write(
				this.parameters.values().toArray(new Parameter[0]),
				onlyModified);
	}

	@Override
	public void setParameter(Parameter parameter) {
	}

	@Override
	public Parameter getParameter(String name) {
		return this.parameters.get(name);
	}

	@Override
	public Parameter[] getAllParameters() {
		return this.parameters.values().toArray(new Parameter[0]);
	}

	@Override
	public void clearModificationFlag() {
		for (Parameter p : this.parameters.values())
			p.clearModificationFlag();
	}

	@Override
	public boolean isUpdated() {
		return this.updated;
	}

	/* INTERNALS */
	private boolean updated = false;
	private HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();

	public static final String configurationParameterNameList[] = { "TAM" };

	@Override
	public void copyFrom(IDynamicConfiguration configuration) {
		// Entries are added or replaced by name, and the updated flag is left as it was.
		for (Parameter p : configuration.getAllParameters())
			this.parameters.put(p.getName(), p);
	}

	@Override
	public void invalidate() {
		this.updated = false;
	}

	@Override
	public boolean contains(String paramName) {
		return this.parameters.containsKey(paramName);
	}

	@Override
	public boolean override(Parameter[] params) {
		return false;
	}

}
