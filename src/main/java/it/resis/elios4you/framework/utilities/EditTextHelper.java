/*
 * Reads an EditText's text as a float, either from the widget itself or by view id from an
 * activity, and returns the given default whenever parsing or lookup throws.
 */
package it.resis.elios4you.framework.utilities;

import android.app.Activity;
import android.widget.EditText;

public class EditTextHelper {
	
	public static float getFloat(EditText et, float defaultValue) {
		try
		{
			float value = Float.parseFloat(et.getText().toString());	
			return value;
		}
		catch (Exception e)
		{
			return defaultValue;
		}	
	}
	
	public static float getFloat(Activity act, int idControl, float defaultValue) {	
		try
		{
			// A missing view or a view of another type also ends in the catch, which returns
			// defaultValue.
			EditText et = (EditText) act.findViewById(idControl);
			float value = Float.parseFloat(et.getText().toString());
			
			return value;
		}
		catch (Exception e)
		{
			return defaultValue;
		}		
	}

}
