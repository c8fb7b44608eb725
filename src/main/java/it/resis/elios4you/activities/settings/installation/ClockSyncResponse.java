/*
 * Names a clock sync's outcome, not needed, failed or OK, with codes 0 to 2.
 */
package it.resis.elios4you.activities.settings.installation;

public enum ClockSyncResponse
{
	NOT_NEED(0),
	FAILED(1),
	OK(2);
	
	private int code;
	
	private ClockSyncResponse(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
