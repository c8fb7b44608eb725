/*
 * Lets the user choose an icon and a letters-and-digits label for one item, named by the "item"
 * intent extra as "power_reducer" or "relay". The grid is filled from SVG drawables listed in
 * rc_plug_icons. A click maps the grid position into rc_plug_icon_key, so the two arrays must keep
 * the same order. On OK, the chosen key and the label text are stored in the application's local
 * settings. A missing or empty extra closes the screen at once, and any other item value loads and
 * saves nothing.
 */
package it.resis.elios4you.activities.powerreducer;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.redcap.GridViewAdapter;
import it.resis.elios4you.activities.redcap.PictureDrawableItem;
import it.resis.elios4you.framework.svg.SvgCache;

import java.util.ArrayList;

public class ActivityItemIcon extends BaseActivity {

	private GridView gridView;
    private GridViewAdapter customGridAdapter;
    private String selectedIcon;
    private String item;
    private EditText etLabel;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activit_item_icon);

		// Every later branch, and clickOk, compares this value, so it must be read before any
		// views are set up.
		item = getIntent().getStringExtra("item");
		
		if (item==null || item.isEmpty())
		{
			finish();
			// The return stops the rest of onCreate from building views on a finishing activity.
			return;
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The position indexes the key array, not the drawable array. An entry with no
				// resource id falls back to rc_plug_key_plug. The array is recycled once the key
				// has been read.
				TypedArray resIds = getResources().obtainTypedArray(R.array.rc_plug_icon_key);

				String icon = getString(resIds.getResourceId(position, R.string.rc_plug_key_plug));
				resIds.recycle();
				selectedIcon = icon;
				
				updateSelectedPictureDescription();
			}
		});
	 
		customGridAdapter = new GridViewAdapter(this, R.layout.rc_gridview_item, getData());
		gridView.setAdapter(customGridAdapter);
		
		updateSelectedPictureDescription();
		
		etLabel = (EditText) findViewById(R.id.etLabel);
		
		// For any item other than the two handled below, label stays null, and setText(null) shows
		// an empty field.
		String label = null;
		
		if (item.equals("power_reducer"))
		{
			label = Elios4youApplication.getInstance().getLocalSettings().getPowerReducerDescription();
			// The stored icon becomes the current choice, so pressing OK without clicking the grid
			// saves the same icon back.
			selectedIcon = Elios4youApplication.getInstance().getLocalSettings().getPowerReducerIcon();
		}
		
		if (item.equals("relay"))
		{
			label = Elios4youApplication.getInstance().getLocalSettings().getRelayDescription();
			selectedIcon = Elios4youApplication.getInstance().getLocalSettings().getRelayIcon();
		}
		
		etLabel.setText(label);

		InputFilter filter = new InputFilter() {

			// Returning null accepts the typed text unchanged. Otherwise only letters and digits
			// are kept; for example, typing or pasting "a-b c" yields "abc". Spans are carried
			// over when the source is spanned.
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				
				StringBuilder sb = new StringBuilder(end - start);
				boolean allAllowed = true;
				
				for (int i = start; i < end; i++) {
					
					char c = source.charAt(i);
					
					if (isCharAllowed(c)) sb.append(c);
					else {
						allAllowed = false;
					}
				}
				
				if (allAllowed) {
					
					return null;
				}

				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(sb);
					TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
					return sp;
				} 
				else {
					return sb;
				}
			}

			private boolean isCharAllowed(char c) {
				// Character.isLetterOrDigit also accepts non-ASCII letters and digits, so only
				// spaces, punctuation and symbols are dropped.
				return Character.isLetterOrDigit(c);
			}

		};
		
		etLabel.setFilters(new InputFilter[] { filter });
	}

	/**
	 * OK button has been clicked
	 */
	public void clickOk(View v)
    {
		// The label is saved exactly as it is shown. For an item value other than these two,
		// nothing is stored, but the screen still closes.
		if (item.equals("power_reducer"))
		{
			Elios4youApplication.getInstance().getLocalSettings().setPowerReducerIcon(selectedIcon);
			Elios4youApplication.getInstance().getLocalSettings().setPowerReducerDescription(etLabel.getEditableText().toString());
		}
		
		if (item.equals("relay"))
		{
			Elios4youApplication.getInstance().getLocalSettings().setRelayIcon(selectedIcon);
			Elios4youApplication.getInstance().getLocalSettings().setRelayDescription(etLabel.getEditableText().toString());
		}
		finish();
    }
	
	/**
	 * Cancel button has been clicked
	 */
	public void clickCancel(View v)
	{
		finish();
	}
	
    // Builds the grid items from the plug icon resources
    private ArrayList<Object> getData() {
        // Each grid entry pairs an SVG drawable with an empty caption. A missing resource id is
        // passed on as -1. The finally block recycles the TypedArray even when loading a drawable
        // throws.
        ArrayList<Object> imageItems = new ArrayList<Object>();
        
        TypedArray resIds = getResources().obtainTypedArray(R.array.rc_plug_icons);
        
        try
        {
	        for (int i = 0; i < resIds.length(); i++){
				imageItems.add(new PictureDrawableItem(SvgCache.getSvgPictureDrawable(getResources(), resIds.getResourceId(i, -1)), ""));
	        }
        }
        finally
        {
        	resIds.recycle();
        }
        
        return imageItems;
    }
    
    private void updateSelectedPictureDescription()
    {

    }
}
