package it.resis.elios4you.framework.scheduling;

/**
 * The action (state) a device takes during a time slot
 */
public abstract class Action
{
	private int value;

	/**
	 * Goes through setValue, so a subclass that maps values it does not know (as the power reducer
	 * action does) applies its rule to the value read from the meter too
	 */
	public Action(int value)
	{
		setValue(value);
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
