package it.resis.elios4you.framework.scheduling;

/**
 * Thrown when a day of the week or a schedule is not valid (e.g. overlapping time slots)
 */
public class InvalidSchedulingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidSchedulingException()
	{
		super();
	}

	public InvalidSchedulingException(String message)
	{
		super(message);
	}
}
