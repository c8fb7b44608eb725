/*
 * Three-state action with OFF, BOOST and AUTO values. toString and rollState treat any value other
 * than OFF or BOOST as AUTO, and rollState cycles OFF to BOOST to AUTO and back to OFF.
 */
package it.resis.elios4you.framework.powerreducer.scheduling;

import it.resis.elios4you.framework.scheduling.Action;

public class PowerReducerScheduleAction extends Action
{
	public static final int OFF = 0;
	public static final int BOOST = 1;
	public static final int AUTO = 2;
	
	public PowerReducerScheduleAction(int value)
	{
		super(value);		
	}
	
	@Override
	public String toString()
	{
		switch (getValue())
		{
			case OFF :
				return "OFF";
			case BOOST :
				return "BOOST";
			default :
				return "AUTO";				
		}
	}
	
	@Override
	public void rollState()
	{
		switch (getValue())
		{
			case OFF :
				setValue(BOOST);
				break;
			case BOOST :
				setValue(AUTO);
				break;
			default :
				setValue(OFF);
				break;
		}
	}

	@Override
	public void setValue(int alarm)
	{
		// Out-of-range input is coerced rather than rejected: setValue(7) or setValue(-1) stores
		// AUTO.
		if (alarm >= OFF && alarm <= AUTO)
			super.setValue(alarm);
		else
			super.setValue(AUTO);
	}
}
