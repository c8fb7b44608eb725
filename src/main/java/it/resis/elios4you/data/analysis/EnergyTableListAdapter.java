/*
 * Binds each row of the energy table list from a list of maps. Each map supplies strings under
 * text, value1 and value2, plus a type flag that decides whether the second value shows and a
 * highlight flag that picks the text color of all three views. getView inflates a row only for a
 * new view, caches its three TextViews in a holder kept as the view tag, and binds values for new
 * and recycled views alike. The constructor stores its arguments in static fields, so getView
 * reads what the most recently built adapter supplied.
 */
package it.resis.elios4you.data.analysis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.resis.elios4you.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the energy table list
 *
 */
public class EnergyTableListAdapter extends SimpleAdapter {

	/**
	 * Being static, these fields are shared by every instance of the adapter, and each constructor
	 * call replaces them.
	 */
	protected static String[] fromList;
	protected static int[] resourceList;
	protected int size = 0;
	private static List<HashMap<String, Object>> listMap;
	private static Context context;
	private static int resource;
	
	
	/**
	 * Caches the row's three TextViews, so a recycled view needs no findViewById lookups.
	 */
	private static class TwoValuesViewHolder {
		TextView textViewText;
		TextView textViewValue1;
		TextView textViewValue2;	
	}
	
	/**
	 * Constructor, calls super and keeps the given data for building the rows
	 * @param context
	 * @param listMap
	 * @param resource
	 * @param fromList
	 * @param resourceList
	 */
	public EnergyTableListAdapter(Context context,
			List<HashMap<String, Object>> listMap, int resource,
			String[] fromList, int[] resourceList) {
		super(context, listMap, resource, fromList, resourceList);
		// This overwrites the shared data for every existing adapter, not just the one being
		// built.
		EnergyTableListAdapter.listMap = listMap;
		EnergyTableListAdapter.context = context;
		EnergyTableListAdapter.resource = resource;
		EnergyTableListAdapter.resourceList = resourceList;
		EnergyTableListAdapter.fromList = fromList;
		
	}

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TwoValuesViewHolder tagHandler;
        // A row is inflated only when no view is handed in; otherwise the view and its cached
        // holder are reused.
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater)
        			EnergyTableListAdapter.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = inflater.inflate(EnergyTableListAdapter.resource, parent, false);
        	tagHandler = new TwoValuesViewHolder();
        	tagHandler.textViewText = (TextView) convertView.findViewById(R.id.textViewText);
        	tagHandler.textViewValue1 = (TextView) convertView.findViewById(R.id.textViewValue1);
        	tagHandler.textViewValue2 = (TextView) convertView.findViewById(R.id.textViewValue2);
        	tagHandler.textViewText.setText((String) EnergyTableListAdapter.listMap.get(position).get("text"));
        	tagHandler.textViewValue1.setText((String) EnergyTableListAdapter.listMap.get(position).get("value1"));
        	tagHandler.textViewValue2.setText((String) EnergyTableListAdapter.listMap.get(position).get("value2"));
        	// Any type other than the exact string "single" shows the second value. A missing type
        	// key makes equals throw a NullPointerException.
        	if(((String) EnergyTableListAdapter.listMap.get(position).get("type")).equals("single"))
	        	tagHandler.textViewValue2.setVisibility(View.GONE);
        	else
        		tagHandler.textViewValue2.setVisibility(View.VISIBLE);
        	// Only the exact string "true" highlights the row. The else branch resets the colors
        	// as well, which matters because a view keeps the last colors set on it.
        	if(((String) EnergyTableListAdapter.listMap.get(position).get("highlight")).equals("true")){
	        	tagHandler.textViewText.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color_hightlight));
	        	tagHandler.textViewValue1.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color_hightlight));
	        	tagHandler.textViewValue2.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color_hightlight));
        	}else{
	        	tagHandler.textViewText.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color));
	        	tagHandler.textViewValue1.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color));
	        	tagHandler.textViewValue2.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color));
        	}
        	// Storing the holder as the tag lets later calls for this view skip the lookups.
        	convertView.setTag(tagHandler);
        }else{
        	tagHandler = (TwoValuesViewHolder) convertView.getTag();
        }
        // This pass rebinds text, visibility and colors for recycled rows, which still show their
        // previous position's data. It runs once for each entry in fromList, so with an empty
        // fromList a recycled row would keep its old values.
        for(int k = 0; k < EnergyTableListAdapter.fromList.length; k++)
        {
    		tagHandler.textViewText.setText((String) EnergyTableListAdapter.listMap.get(position).get("text"));
        	tagHandler.textViewValue1.setText((String) EnergyTableListAdapter.listMap.get(position).get("value1"));
        	tagHandler.textViewValue2.setText((String) EnergyTableListAdapter.listMap.get(position).get("value2"));
        	if(((String) EnergyTableListAdapter.listMap.get(position).get("type")).equals("single"))
        		tagHandler.textViewValue2.setVisibility(View.GONE);
        	else
        		tagHandler.textViewValue2.setVisibility(View.VISIBLE);
        	
        	if(((String) EnergyTableListAdapter.listMap.get(position).get("highlight")).equals("true")){
	        	tagHandler.textViewText.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color_hightlight));
	        	tagHandler.textViewValue1.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color_hightlight));
	        	tagHandler.textViewValue2.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color_hightlight));
        	}else{
	        	tagHandler.textViewText.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color));
	        	tagHandler.textViewValue1.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color));
	        	tagHandler.textViewValue2.setTextColor(parent.getResources().getColor(R.color.energy_table_text_color));
        	}
        }
       	// The same view is returned whether it was inflated or recycled.
       	return(convertView);
	}
}
