package it.resis.elios4you.framework.scheduling;

/**
 * The action (state) a device takes during a time slot
 */
public abstract class Action
{
	private int value;

	public Action(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	/**
	 * Moves the action to the next state
	 */
	public abstract void rollState();
}
