/*
 * Extends Configuration with a reader, a writer, and a polling thread that the constructor starts.
 * Once per second, the thread calls read() whenever isUpdated() returns false. Both methods come
 * from IDynamicConfiguration and are not implemented here.
 */
package it.resis.elios4you.framework.devices;

import java.util.HashMap;

public abstract class DynamicConfiguration extends Configuration implements IDynamicConfiguration {

	protected IConfigurationReader reader;
	protected IConfigurationWriter writer;
	protected volatile ConfigurationReaderThread configurationReaderTask = null;

	public DynamicConfiguration() {
		start();
	}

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

	/**
	 * Returns the internal parameter map.
	 */
	public HashMap<String, Parameter> getParameters() {
		// Returns the live map, not a copy, so changes made through it change this configuration
		// directly.
		return parameters;
	}

	private class ConfigurationReaderThread extends Thread {
		@Override
		public void run() {
			try {
				while (!interrupted()) {
					try {
						if (!isUpdated()) {
							read();
						}
					} catch (ConfigurationException e) {
					}
					// An interrupt during this sleep throws and ends the thread. An interrupt
					// during read() is seen by interrupted() on the next check.
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {

			}
		}
	}

	/**
	 * Only interrupts; it does not wait for the thread to finish.
	 */
	public void stop() {
		if (configurationReaderTask != null) {
			configurationReaderTask.interrupt();
		}
	}

	public void start() {
		// Interrupts any previous thread first, so repeated start() calls replace the poller
		// rather than adding one.
		stop();
		configurationReaderTask = new ConfigurationReaderThread();
		configurationReaderTask.setName("ConfigurationReaderThread");
		configurationReaderTask.start();
	}
}
