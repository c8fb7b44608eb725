/*
 * Holds a daily time window as a start and end hour and minute, and converts it between three
 * forms: the text "HH.mm-HH.mm" that parse reads and toString writes, packed device words that
 * createFromTimeSlots decodes, and the packed integers that getPierazzoliForm builds. The
 * constructors pass values through set, which clamps them, while the plain setters and setEdges
 * write the fields directly. Minutes of the day, derived from the fields, drive the midnight check
 * in getPierazzoliForm and the membership test in conatins. Only setEdges changes the valid flag.
 */
package it.resis.elios4you.data.analysis;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import it.resis.elios4you.framework.scheduling.Time;

public class TimeSlot {
	private int startHour = 0;
	private int startMinute = 0;
	private int endHour = 0;
	private int endMinute = 0;
	/**
	 * Starts false and only setEdges changes it; the constructors and setters leave it as it is.
	 */
	private boolean valid = false;

	public TimeSlot() {
		
	}
	
	public TimeSlot( int startHour, int startMinute, int endHour, int endMinute) {
		set( startHour, startMinute, endHour, endMinute);
	}
	
	public TimeSlot( long startHour, long startMinute, long endHour, long endMinute) {
		set( (int)startHour, (int)startMinute, (int)endHour, (int)endMinute);
	}

	@Override
	public String toString() {
		// A zero minute gets an extra "0", so 8:00 prints as "8.00" while 8:30 prints as "8.30".
		return String.valueOf(startHour) + "." + String.valueOf(startMinute) + (startMinute==0?"0":"") + "-" + String.valueOf(endHour) + "." + String.valueOf(endMinute) + (endMinute==0?"0":"");
	}
	
	/**
	 * Returns one packed value as a decimal string, or two when the start is not before the end,
	 * meaning the slot runs past midnight.
	 */
	public String[] getPierazzoliForm( boolean energyInjected) {
		ArrayList<String> arrayList = new ArrayList<String>();
		int startMinutesOfTheDay = getStartHour() * 60 + getStartMinute();
		int endMinutesOfTheDay = getEndHour() * 60 + getEndMinute();
		// An end of 0:00 counts as Time.MINUTES_PER_DAY, so 22:00-00:00 stays one part;
		// 22:00-06:00 gives 1320, which is not below 360, so it is split into 22:00-24:00 and
		// 00:00-06:00.
		if( startMinutesOfTheDay < ( (getEndHour() == 0   &&   getEndMinute() == 0)  ?  Time.MINUTES_PER_DAY  :  endMinutesOfTheDay ) ) {
			arrayList.add( String.valueOf( getPierazzolisValue( getStartHour(), getStartMinute(), getEndHour(), getEndMinute(), energyInjected)));

		} else {
			// slot crosses midnight: split it into two parts
			arrayList.add( String.valueOf( getPierazzolisValue( getStartHour(), getStartMinute(), 24, 0, energyInjected)));
			arrayList.add( String.valueOf( getPierazzolisValue( 0, 0, getEndHour(), getEndMinute(), energyInjected)));
		}
		return arrayList.toArray( new String[0]);	
	}
	
	/**
	 * 
	 * @param timeSlotData in format HH.mm-HH.mm
	 */
	public static TimeSlot parse( String timeSlotData) {
		// Parts after a second dash are ignored, and each side must contain a dot or null is
		// returned; "8.30-12.00" yields 8, 30, 12 and 0.
		String []timeSlotsData = timeSlotData.trim().split("-");
		if( timeSlotsData == null)
			return null;
		if( timeSlotsData.length < 2)
			return null;
		if( ! timeSlotsData[ 0].contains( "."))
			return null;
		if( ! timeSlotsData[ 1].contains( "."))
			return null;
		
		String []timeSlotStartData = timeSlotsData[ 0].split( "\\.");
		if( timeSlotStartData == null)
			return null;
		if( timeSlotStartData.length < 2)
			return null;

		String []timeSlotEndData = timeSlotsData[ 1].split( "\\.");
		if( timeSlotEndData == null)
			return null;
		if( timeSlotEndData .length < 2)
			return null;

		// A non-numeric part makes parseInt throw, which turns into null; numbers that do parse
		// are then clamped by set.
		try { 
			return new TimeSlot( 
									Integer.parseInt( timeSlotStartData[ 0]),		//startHour 
									Integer.parseInt( timeSlotStartData[ 1]), 	//startMinute 
									Integer.parseInt(  timeSlotEndData[ 0]),  		//endHour 
									Integer.parseInt(  timeSlotEndData[ 1])		//endMinute
								);
		} catch( Exception e) {
			return null;
		}
	}

	/**
	 * Decodes packed slot words (start in bits 6-11, end in bits 0-5, counted in half hours)
	 * into time slots; 0xf0f0 marks the word after the last used slot.
	 */
	public static TimeSlot[] createFromTimeSlots( long startSlot0, long endSlot0, long startSlot1, long endSlot1, int fasce) {
		// Each 6-bit field counts half hours from midnight, and an odd count adds 30 minutes, so
		// 17 is 8:30 and 48 is 24:00. Inputs that match none of the branches give an empty array.
		ArrayList<TimeSlot> ar = new ArrayList<TimeSlot>();

		// One used word: its high field becomes the start and its low field the end, because the
		// constructor gets them swapped; word 0x418 holds 16 and 24, which gives 8:00-12:00.
		if( startSlot0 != 0   &&  endSlot0 == 0xf0f0   &&   startSlot1 == 0x0000   &&   endSlot1 == 0x0000) {
			long startHour0 = startSlot0 &0x3f;
			long startMinute0 = ( ( (startHour0%2) == 0) ? 0 : 30);
			startHour0 = (startHour0/2);
			long endHour0 = startSlot0&0xFC0;
			endHour0 = (endHour0>>6);
			long endMinute0 = ( ( (endHour0%2)  == 0  ) ? 0 : 30);
			endHour0 = (endHour0/2);
			ar.add( new TimeSlot( endHour0, endMinute0, startHour0, startMinute0));
			
		} else if( startSlot0 != 0   &&  endSlot0 != 0   &&   startSlot1 == 0xf0f0   &&   endSlot1 == 0x0000   &&   fasce == 1  ) {
			long startHour0 = startSlot0&0xFC0;
			startHour0 = (startHour0>>6);
			long startMinute0 = (  ( (startHour0%2) == 0  ) ? 0 : 30);
			startHour0 = (startHour0/2);
			long endHour0 = endSlot0 &0x3f;
			long endMinute0 = ( (  ((endHour0%2) == 0  )  ) ? 0 : 30  );
			endHour0 = (endHour0/2);
			ar.add( new TimeSlot( startHour0, startMinute0, endHour0, endMinute0));
		
		} else if( startSlot0 != 0   &&  endSlot0 != 0   &&   startSlot1 == 0xf0f0   &&   endSlot1 == 0x0000   &&   fasce > 1  ) {
			long startHour0 = startSlot0&0xFC0;
			startHour0 = (startHour0>>6);
			long startMinute0 = ( (  (startHour0%2) == 0) ? 0 : 30  );
			startHour0 = (startHour0/2);
			ar.add( new TimeSlot( startHour0, startMinute0, 24, 0));
			long endHour0 = endSlot0 &0x3f;
			long endMinute0 = (   ( (endHour0%2) == 0)  ?  0  :  30  );
			endHour0 = (endHour0/2);
			ar.add( new TimeSlot( 24, 0, endHour0, endMinute0));
		
		} else if( startSlot0 != 0   &&  endSlot0 != 0   &&   startSlot1 != 0   &&   endSlot1 == 0xf0f0  ) {
			long startHour0 = startSlot0&0xFC0;
			startHour0 = (startHour0>>6);
			long endHour0 = startSlot0 &0x3f;
			long startHour1 = endSlot0&0xFC0;
			startHour1 = startHour1>>6;
			long endHour1 = endSlot0 &0x3f;
			long startHour2 = startSlot1&0xFC0;
			startHour2 = startHour2>>6;
			long endHour2 = startSlot1 &0x3f;
			
			// 0x0030 is 48 half hours, or 24:00. A piece that ends there and is followed by one
			// starting at 0:00 is merged into a single slot across midnight, and the remaining
			// piece is added as it is. If neither pair joins, nothing is added.
			if( endHour0 == 0x0030   &&   startHour1 == 0x0000   ) {
				// first slot ends at midnight and continues in the second one
				long startMinute0 = (  ( (startHour0%2) == 0) ? 0 : 30);
				startHour0 = (startHour0/2);
				long endMinute1 = (  ( (endHour1%2) == 0)  ? 0 : 30  );
				endHour1 = (endHour1/2);
				ar.add( new TimeSlot( startHour0, startMinute0, endHour1, endMinute1));
	
				long startMinute2 = (  (  (startHour2%2) == 0)  ? 0 : 30  );
				startHour2 = (startHour2/2);
				long endMinute2 = (  ( (endHour2%2) == 0)  ? 0 : 30  );
				endHour2 = (endHour2/2);
				ar.add( new TimeSlot( startHour2, startMinute2, endHour2, endMinute2));
	
			} else if( endHour1 == 0x0030   &&   startHour2 == 0x0000   ) {
				// second slot ends at midnight and continues in the third one
				long startMinute1 = (  (  (startHour1%2) == 0)  ? 0 : 30  );
				startHour1 = (startHour1/2);
				long endMinute2 = (  ( (endHour2%2) == 0)  ? 0 : 30  );
				endHour2 = (endHour2/2);
				ar.add( new TimeSlot( startHour1, startMinute1, endHour2, endMinute2));
	
				long startMinute0 = (  ( (startHour0%2) == 0) ? 0 : 30);
				startHour0 = (startHour0/2);
				long endMinute0 = ( (  ( (endHour0%2) == 0)  ) ? 0 : 30  );
				endHour0 = (endHour0/2);
				ar.add( new TimeSlot( startHour0, startMinute0, endHour0, endMinute0));
	
			}
		}
		return ar.toArray( new TimeSlot[0]);
	}

	/**
	 * Clamps hours to 0-24 and minutes to 0-60 before storing them, so 25 becomes 24 and -5
	 * becomes 0.
	 */
	private void set( int startHour, int startMinute, int endHour, int endMinute) {
		if( startHour < 0)
			startHour = 0;
		if( startHour > 24)
			startHour = 24;
		if( startMinute < 0)
			startMinute = 0;
		if( startMinute > 60)
			startMinute = 60;;

		if( endHour < 0)
			endHour = 0;
		if( endHour > 24)
			endHour = 24;
		if( endMinute < 0)
			endMinute = 0;
		if( endMinute > 60)
			endMinute = 60;

		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
	}

	public boolean isValid() {
		return valid;
	}
	
	public int getStartHour() {
		return startHour;
	}
	/**
	 * The setters store values as given, without the clamping that set applies.
	 */
	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}
	public int getStartMinute() {
		return startMinute;
	}
	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}
	public int getEndHour() {
		return endHour;
	}
	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}
	public int getEndMinute() {
		return endMinute;
	}
	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}

	/**
	 * 8:30 gives 8 * 60 + 30 = 510.
	 */
	public int getStartMinutesOfTheDay() {
		return this.startHour * 60 + this.startMinute;
	}
	
	/**
	 * Takes minutes of the day, and both must be above 0; a period starting at 0:00 marks the slot
	 * invalid and keeps the old fields. 510 and 720 give 8:30-12:00.
	 */
	public void setEdges( int startPeriod, int endPeriod) {
		if( startPeriod > 0   &&  endPeriod > 0) {
			this.startHour = (startPeriod / 60);
			this.startMinute = (startPeriod % 60);
			this.endHour = (endPeriod / 60);
			this.endMinute = (endPeriod % 60);
			this.valid = true;
		} else {
			this.valid = false;
		}
	}
	public int getEndMinutesOfTheDay() {
		return this.endHour * 60 + this.endMinute;
	}

	/**
	 * Compares the wall-clock hour and minute in the default time zone, with the start included
	 * and the end excluded, so a slot whose end is not after its start matches no time.
	 */
	public boolean conatins( Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime( date);
		int minutesOfTheDay = cal.get( Calendar.MINUTE) + cal.get( Calendar.HOUR_OF_DAY) * 60;
		return  (
				minutesOfTheDay >= getStartMinutesOfTheDay()   &&     minutesOfTheDay < getEndMinutesOfTheDay()
				);
	}
	
	/**
	 * Packs, from high to low, the injected flag, three set bits, the start in half hours (6 bits)
	 * and the end in half hours (6 bits); any nonzero minute counts as a half hour. For
	 * 8:30-12:00, not injected: 7, then 7*64+17=465, then 465*64+24=29784.
	 */
	private int getPierazzolisValue( int startHour, int startMinute, int endHour, int endMinute, boolean energyInjected) {
		int timeSlotValue = (energyInjected?1:0);
		timeSlotValue = (timeSlotValue<<3)  + 0x7;
		timeSlotValue = (timeSlotValue<<6)  + ( (startHour*2) + (startMinute==0?0:1));
		timeSlotValue = (timeSlotValue<<6)  + ( (endHour*2) + (endMinute==0?0:1));
		return timeSlotValue;	
	}
	
	
}
