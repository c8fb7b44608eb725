/*
 * Lists the ten energy quantities a data set can report, each tied to a fixed integer code from 1
 * to 10 that getCode returns.
 */
package it.resis.elios4you.framework.data;

/********************************************************************************************
 * Types of available energy
 *        
 *******************************************************************************************/
public enum EnergyType
{
	PRODUCED (1),
	WITHDRAWN_F1(2),
	WITHDRAWN_F2(3),
	WITHDRAWN_F3(4),
	INTAKEN(5), 
	CONSUMED_F1(6),
	CONSUMED_F2(7),
	CONSUMED_F3(8),
	METERING_POSITIVE(9),
	METERING_NEGATIVE(10);
	
	private int code;
	 
	private EnergyType(int c) 
	{
		code = c;
	}
	 
	public int getCode() 
	{
		return code;
	}
}
