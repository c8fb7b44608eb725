/*
 * Validates a form by walking its view tree depth first, in child order, for EditText fields whose
 * tag holds "regex_validate:" followed by a pattern. The walk stops at the first field whose whole
 * text fails its pattern. That field is then focused and a single alert reports invalid data, so
 * only one error shows at a time.
 */
package it.resis.elios4you.activities;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.resis.elios4you.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormActivity extends BaseActivity
{
	protected boolean validateForm(ViewGroup scrollView)
	{
		EditText eText = traverseEditTexts(scrollView);
		
        if (eText != null)
        {
			eText.requestFocus();
			AlertDialog.Builder alertDialog = getAlertDialogBuilder(getString(R.string.activity_invalid_form_data));
			alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);
			alertDialog.show();
			
			return false;
        }

		return true;
	}
	
	/**
	 * The whole string must match, and a malformed pattern, whose syntax exception is a
	 * RuntimeException, counts as no match, so a bad tag marks its field invalid.
	 */
	private static boolean isMatch(String s, String pattern)
	{
		try
		{
			Pattern patt = Pattern.compile(pattern);
			Matcher matcher = patt.matcher(s);
			
			return matcher.matches();
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	protected EditText traverseEditTexts(ViewGroup mainView)
	{
	    int count = mainView.getChildCount();
	    
	    for (int i = 0; i < count; i++)
	    {
	        View view = mainView.getChildAt(i);

	        if (view instanceof EditText)
	        {
	        	EditText eText = (EditText)view;
	        	Object objtag = eText.getTag();
	        	
	        	// Se presente il tag regex_validate verifica il valore
	        	if (objtag != null)
	        	{
	        		// Any tag on an EditText must be a String, because the cast runs before the
	        		// marker check.
	        		String tagStr = (String) objtag;
	        		
	        		if (tagStr.contains("regex_validate:"))
	        		{
	        			// #COMMA# viene sostituito con il separatore decimale della locale corrente
	        			String exp = tagStr.replace("regex_validate:", "").replace("#COMMA#", String.valueOf(0.1f).substring(1, 2));
	        			
	        			// String.valueOf(0.1f) gives "0.1", so #COMMA# becomes "."; a tag
	        			// "regex_validate:\d+#COMMA#\d" tests "\d+.\d", where the dot matches any
	        			// one character.
	        			if (isMatch(eText.getEditableText().toString(), exp) == false)
	        				return eText;
	        		}
	        	}
	        } 
	        else if (view instanceof ViewGroup && (((ViewGroup)view).getChildCount() > 0 ))
	        {
	        	// Only non-empty groups are entered, and the first invalid field found deeper ends
	        	// the whole walk.
	        	EditText eText = traverseEditTexts((ViewGroup)view);
	        	
	        	if (eText != null)
	        		return eText;
	        }
	    }
	    
	    return null;
	}
	
}
