/*
 * Names two outcomes of clearing the database, each paired with a fixed integer code.
 */
package it.resis.elios4you.activities.settings.installation;

public enum ClearDatabaseAction
{
	DATABASE_CLEAR_OK(0),
	DATABASE_CLEAR_ERROR(1);
	
	private int code;
	
	private ClearDatabaseAction(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
