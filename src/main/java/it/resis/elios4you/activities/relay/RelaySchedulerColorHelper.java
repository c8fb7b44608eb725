/*
 * Maps relay action values to color resources, 0 off, 1 on and 2 auto, with any other value
 * treated as off, in both a fill color and an inverse variant. getColors and getContrastColors
 * return the same three colors as arrays indexed by action value, and getColors supplies the
 * weekly scheduler's day widgets.
 */
package it.resis.elios4you.activities.relay;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;

public class RelaySchedulerColorHelper {

	public static int getColor(Context context, RelayScheduleAction action){
		
		switch (action.getValue()) {

			case 0:
				// Off
				return context.getResources().getColor(R.color.relay_state_off);
	
			case 1:
				// On
				return context.getResources().getColor(R.color.relay_state_on);
	
			case 2:
				// Auto
				return context.getResources().getColor(R.color.relay_state_auto);
				
			// Unknown values fall back to the off color.
			default:
				// Off
				return context.getResources().getColor(R.color.relay_state_off);
		}
		
	}
	
	/**
	 * Gives the inverse color for the same action, which the list adapter uses as text color on
	 * the getColor background.
	 */
	public static int getInverseColor(Context context, RelayScheduleAction action){
		
		switch (action.getValue()) {

			case 0:
				// Off
				return context.getResources().getColor(R.color.relay_state_inverse_off);
	
			case 1:
				// On
				return context.getResources().getColor(R.color.relay_state_inverse_on);
	
			case 2:
				// Auto
				return context.getResources().getColor(R.color.relay_state_inverse_auto);
				
			default:
				// Off
				return context.getResources().getColor(R.color.relay_state_inverse_off);
		}
		
	}

	public static int[] getColors(Context context) {
		
		// The index equals the action value, so widgets can look colors up directly by slot value.
		int[] colors = new int[3];
		colors[0] = context.getResources().getColor(R.color.relay_state_off);
		colors[1] = context.getResources().getColor(R.color.relay_state_on);
		colors[2] = context.getResources().getColor(R.color.relay_state_auto);
		
		return colors;
	}
	
	public static int[] getContrastColors(Context context) {

		int[] colors = new int[3];
		colors[0] = context.getResources().getColor(R.color.relay_state_inverse_off);
		colors[1] = context.getResources().getColor(R.color.relay_state_inverse_on);
		colors[2] = context.getResources().getColor(R.color.relay_state_inverse_auto);
		
		return colors;
	}
}
