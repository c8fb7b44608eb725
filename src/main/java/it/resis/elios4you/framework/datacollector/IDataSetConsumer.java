/*
 * Single-method contract for code that is handed a DataSet.
 */
package it.resis.elios4you.framework.datacollector;

import it.resis.elios4you.framework.data.DataSet;

public interface IDataSetConsumer {

	void update(DataSet data);

}
