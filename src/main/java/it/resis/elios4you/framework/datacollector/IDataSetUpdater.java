/*
 * Single-method contract that receives a DataSet through update.
 */
package it.resis.elios4you.framework.datacollector;

import it.resis.elios4you.framework.data.DataSet;

public interface IDataSetUpdater {
	void update(DataSet dataSet);
}
