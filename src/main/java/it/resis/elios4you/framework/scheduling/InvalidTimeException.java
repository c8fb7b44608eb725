package it.resis.elios4you.framework.scheduling;

/**
 * Thrown when a time or a time slot is not valid
 */
public class InvalidTimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidTimeException()
	{
		super();
	}

	public InvalidTimeException(String message)
	{
		super(message);
	}
}
