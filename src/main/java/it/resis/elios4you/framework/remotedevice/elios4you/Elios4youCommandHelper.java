/*
 * Serves as a configuration reader and writer on top of the device command set. Reads use
 * getAllParameters or getParameterExtended, and writes use setParameter. Connection failures are
 * rethrown as ConfigurationException.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.devices.IConfigurationReader;
import it.resis.elios4you.framework.devices.IConfigurationWriter;
import it.resis.elios4you.framework.devices.Parameter;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;

public class Elios4youCommandHelper extends CommandHelper implements IConfigurationReader, IConfigurationWriter{

	public Elios4youCommandHelper(RemoteDevice device) {
		super(device);
	}

	@Override
	public void write(Parameter parameter) throws ConfigurationException {
		try {
			// Alarm names go quoted, as parseParameterCommandLine reads them back.
			this.setParameter(parameter.getName(), parameter.getName().startsWith("ALR") ? formatAlarmString(parameter.getValue()) : parameter.getValue());
		} catch (ConnectException e) {
			throw new ConfigurationException(e); 
		}
	}

	@Override
	public int write(Parameter[] parameters, boolean onlyModified) throws ConfigurationException {
		// cParams counts the parameters actually sent, and with onlyModified true the unmodified
		// ones are skipped. A failure throws at once, and parameters written before it remain
		// written on the device.
		int cParams = 0;
		
		for(Parameter p : parameters) {
			if(onlyModified) {
				if(p.isModified()) {
					this.write(p);
					cParams++;
				}
			} else {
				this.write(p);
				cParams++;
			}
		}
		
		return cParams;
	}

	@Override
	public void write(Parameter[] parameters) throws ConfigurationException {
		// This overload sends only modified parameters, unlike CTConfiguration.write(), which
		// passes false.
		this.write(parameters, true);
		
	}

	@Override
	public Parameter read(String parameterName) throws ConfigurationException {
		try {
			// get extended parameter information
			String[] values = this.getParameterExtended(parameterName);
			
			Parameter p = null; 
					
			if(values.length > 2) {
				p = new Parameter(parameterName, values[2]);
			}
			if(values.length == 4)
				p.setExtraInfo(values[3]);
			
			if(p == null)
				throw new ConfigurationException();
			
			return p;
		} catch (ConnectException e) {
			throw new ConfigurationException(e); 
		}
	}

	@Override
	public Parameter[] readAll() throws ConfigurationException {
		try {
			HashMap<String, Parameter> remoteParameters = this.getAllParameters();
			return remoteParameters.values().toArray(new Parameter[0]);
		} catch (ConnectException e) {
			throw new ConfigurationException(e);
			
		}
	}

	@Override
	public Parameter[] read(String[] parameterNameList) throws ConfigurationException {
		try {
			// The full parameter table is fetched once and filtered in the order of the requested
			// names. Names the device does not report are skipped, so {"TAM","X"} against a device
			// that only has TAM returns one parameter.
			HashMap<String, Parameter> remoteParameters = this.getAllParameters();
			ArrayList<Parameter> resultList = new ArrayList<Parameter>();
			
			for(String name : parameterNameList) {
				if(remoteParameters.containsKey(name)) {
					resultList.add(remoteParameters.get(name));
				}
			}
			
			return resultList.toArray(new Parameter[0]);
		} catch (ConnectException e) {
			throw new ConfigurationException(e);
			
		}
	}
}
