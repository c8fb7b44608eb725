package it.resis.elios4you.activities.mainmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.utilities.SystemUtilities;

import java.util.HashMap;
import java.util.List;

/**
 * Renders each item map as a row with "text", "description" and "icon". The first two are cast to
 * String, the icon to Drawable.
 */
public class MainMenuAdapter extends SimpleAdapter {
	

    protected static String[] fromList;
    protected static int[] resourceList;
    protected int size = 0;
    
    /**
     * These fields belong to each instance. ActivityMainMenu builds a new adapter on every resume.
     */
    private List< HashMap<String,Object> > listMap;
    private Context context;
    private int resource;


    /**
     * Standard Constructor
     * Calls the super constructor
     */
    public MainMenuAdapter(
    Context context,
    List< HashMap<String,Object> > listMap,
    int resource,
    String[] fromList,
    int[] resourceList ) {
        
    super( context, listMap, resource, fromList, resourceList );
    this.listMap = listMap;
    this.context = context;
    this.resource = resource;
    this.resourceList = resourceList;
    this.fromList = fromList;
    }


    /**
     * Inflates the custom row layout when no view is recycled, then
     * maps the item data found in the list into the row and returns it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder;        	
    	
    	// A row is inflated only when no view is recycled. The holder in the tag caches its three
    	// child views for later reuse.
    	if (convertView == null) {
    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		convertView = inflater.inflate(this.resource, parent, false);
    		
    		holder = new ViewHolder();
    		
    		holder.text = (TextView)convertView.findViewById(R.id.menuItemText);
    		// These values are set again below, and that later code is what fills recycled rows.
    		holder.text.setText((String)listMap.get(position).get("text"));
    		
    		holder.description = (TextView)convertView.findViewById(R.id.menuItemDescription);
    		holder.description.setText((String)listMap.get(position).get("description"));
    		
    		holder.icon = (ImageView)convertView.findViewById(R.id.menuItemIcon);
    	
			SystemUtilities.setImageViewLayerType(holder.icon);
			
			// Set layer type to software in order to be able to use a Svg picture
			// NB: setLayerType(View.LAYER_TYPE_SOFTWARE, null); isn't valid for API < 11
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				holder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}		    		
			
			holder.icon.setImageDrawable((Drawable)listMap.get(position).get("icon"));
    		convertView.setTag(holder);
    		
    	} else {
    		// Get holder
    		holder = (ViewHolder)convertView.getTag();
    	}
    	
    	
        // This repeats the same three assignments once per entry in fromList. ActivityMainMenu
        // passes one key, so it runs once.
        for (int i = 0; i < this.fromList.length; i++){
        	holder.text.setText((String) listMap.get(position)
			.get("text"));
        	holder.description.setText((String) listMap.get(position)
			.get("description"));
        	holder.icon.setImageDrawable((Drawable)listMap.get(position).get("icon"));
        }    


        return convertView;
    }
    
    
    private static class ViewHolder {
    	
        TextView text;
        TextView description;
        ImageView icon;
     }
}
