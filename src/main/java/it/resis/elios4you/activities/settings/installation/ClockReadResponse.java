/*
 * Names a clock read's outcome, failed or OK, each with an integer code.
 */
package it.resis.elios4you.activities.settings.installation;

public enum ClockReadResponse
{
	FAILED(0),
	OK(1);
	
	private int code;
	
	private ClockReadResponse(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
