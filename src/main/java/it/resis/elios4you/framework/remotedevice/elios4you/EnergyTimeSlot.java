/*
 * Names the three time slots F1 to F3, each with a numeric code, and maps each slot to the text
 * used as its command parameter.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

public enum EnergyTimeSlot
{
	F1(1),
	F2(2),
	F3(3);
	
	private int code;
	
	private EnergyTimeSlot(int code)
	{
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	public String getCommandParameter()
	{
		switch(this.code)
		{
		case 1:
			return "F1";
		case 2:
			return "F2";
		case 3:
			return "F3";
		default:
			return null;
		}
	}
	
	/**
	 * Static form of the mapping; a null slot throws a NullPointerException at the switch.
	 */
	public static String getCommandParameter(EnergyTimeSlot timeSlot)
	{
		switch (timeSlot) 
		{
		case F1:
			return "F1";
		case F2:
			return "F2";
		case F3:
			return "F3";
		default:
			return null;
		}
	}
	
}
