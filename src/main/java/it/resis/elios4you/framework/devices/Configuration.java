/*
 * Stores parameters in a map keyed by each parameter's name, so setParameter with an existing name
 * replaces the stored object. override merges an incoming array into the map and reports whether
 * anything was added or changed.
 */
package it.resis.elios4you.framework.devices;

import java.util.HashMap;

public class Configuration implements IConfiguration {

	protected HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();

	@Override
	public boolean contains(String name) {
		return parameters.containsKey(name);
	}

	@Override
	public Parameter getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public void setParameter(Parameter param) {
		parameters.put(param.getName(), param);
	}

	@Override
	public Parameter[] getAllParameters() {
		return parameters.values().toArray(new Parameter[0]);
	}

	@Override
	public boolean override(Parameter[] newParameters) {
		boolean updated = false;

		if(newParameters!=null)
		{
			for (Parameter newParameter : newParameters) {
				if (parameters.containsKey(newParameter.getName())) {
					// Null-safe comparison: the stored value changes only when it differs.
					// Example: stored null, incoming "5" gives a change; stored "5", incoming "5"
					// gives none.
					if (parameters.get(newParameter.getName()).getValue() == null ? newParameter.getValue() != null : !parameters.get(newParameter.getName()).getValue().equals(newParameter.getValue())) {
						// The existing object is kept and its value copied, which also sets its
						// modified flag.
						parameters.get(newParameter.getName()).setValue(newParameter.getValue());
						updated = true;
					}
				} else {
					// Unknown names are stored as the incoming object itself, flagged modified, so
					// later changes to it show up here.
					newParameter.markAsModified();
					parameters.put(newParameter.getName(), newParameter);
					updated = true;
				}
			}
		}
		return updated;
	}
}
