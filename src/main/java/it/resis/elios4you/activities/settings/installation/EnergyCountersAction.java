/*
 * Names the success and error outcomes of reading or writing energy counter values, with codes 0
 * to 3.
 */
package it.resis.elios4you.activities.settings.installation;

public enum EnergyCountersAction
{
	VALUES_READ_OK(0),
	VALUES_READ_ERROR(1),
	VALUES_WRITE_OK(2),
	VALUES_WRITE_ERROR(3);
	
	private int code;
	
	private EnergyCountersAction(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
