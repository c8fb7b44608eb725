/*
 * Property codes 70 to 72 that tag the cash results of the flat-tariff analysis, read through
 * getCode.
 */
package it.resis.elios4you.data.economy.flat;

import it.resis.elios4you.data.analysis.PropertyType;

public enum FlatProperty implements PropertyType {
	PRODUCED_CASH ( 70),
	WITHDRAWN_CASH ( 71),
	CASH_GAIN ( 72);

	protected int code;
	
	private FlatProperty( int code) {
		this.code = code;
	}
	
	@Override
	public int getCode() {
		return code;
	}
}
