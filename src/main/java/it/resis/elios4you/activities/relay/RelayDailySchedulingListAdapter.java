/*
 * Renders the rows of a daily relay schedule, where each row map supplies "from", "to", "timeSlot"
 * and "state" entries. A new row is inflated and its two text views are cached in a ViewHolder
 * stored as the view tag. Every getView call then writes the time range as bold HTML in the theme
 * blue and writes the state text and colors from RelaySchedulerColorHelper.
 */
package it.resis.elios4you.activities.relay;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;
import it.resis.elios4you.framework.scheduling.Time;
import it.resis.elios4you.framework.scheduling.TimeSlot;

import java.util.HashMap;
import java.util.List;

public class RelayDailySchedulingListAdapter extends SimpleAdapter {

	/**
	 * The list, context and layout belong to each instance; fromList and resourceList are static and
	 * shared by all instances.
	 */
	private List<HashMap<String, Object>> listMap;
	/**
	 * Only its length is read, in getView, as the number of passes over the row.
	 */
	protected static String fromList[];
	protected static int resourceList[];
	protected int size = 0;
	private Context context;
	private int resource = 0;

	public RelayDailySchedulingListAdapter(Context context, List<HashMap<String, Object>> listMap, int layout, String[] asFrom, int[] aiTo) {
		
		super(context, listMap, layout, asFrom, aiTo);
		
		this.listMap = listMap;
		this.context = context;
		resource = layout;
		resourceList = aiTo;
		fromList = asFrom;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		// On the inflation path the range is first set from the "from" and "to" Time entries.
		if (view == null) {

			// Inflate view
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(resource, parent, false);

			// Get inner objects
			holder = new ViewHolder();

			// From to
			Time timeFrom = (Time) listMap.get(position).get("from");
			Time timeTo = (Time) listMap.get(position).get("to");
			holder.textViewFromTo = (TextView) view.findViewById(R.id.textViewFromTo);
			holder.textViewFromTo.setText(timeFrom.toString(context) + "-" + timeTo.toString(context));
			
			// State
			holder.textViewState = (TextView) view.findViewById(R.id.textViewState);
			RelayScheduleAction action = (RelayScheduleAction) listMap.get(position).get("state");
			holder.textViewState.setText(getRelayActionText(action));
			holder.textViewState.setBackgroundColor(RelaySchedulerColorHelper.getColor(context, action));
			holder.textViewState.setTextColor(RelaySchedulerColorHelper.getInverseColor(context, action));
			view.setTag(holder);
			
		} else { // get view tag
			holder = (ViewHolder) view.getTag();
		}

		// Each pass writes the same values from the "timeSlot" and "state" entries, replacing the
		// from/to text set at inflation. These writes happen only when fromList has at least one
		// entry.
		for (int i = 0; i < fromList.length; i++) {
			
			// From to
			TimeSlot timeSlot = (TimeSlot)listMap.get(position).get("timeSlot");
			holder.textViewFromTo = (TextView) view.findViewById(R.id.textViewFromTo);
			holder.textViewFromTo.setText(getFromToHtmlText(timeSlot));
			
			// state
			RelayScheduleAction action = (RelayScheduleAction) listMap.get(position).get("state");
			holder.textViewState.setText(getRelayActionText(action));
			holder.textViewState.setBackgroundColor(RelaySchedulerColorHelper.getColor(context, action));
			holder.textViewState.setTextColor(RelaySchedulerColorHelper.getInverseColor(context, action));
		}

		return view;
	}

	/**
	 * Maps action values 0, 1 and 2 to off, on and auto strings; any other value returns null.
	 */
	public String getRelayActionText(RelayScheduleAction action){
		
		switch(action.getValue()){
		
			case 0:
				return context.getString(R.string.state_off);
				
			case 1:
				return context.getString(R.string.state_on);
			
			case 2:
				return context.getString(R.string.mode_auto);
		}
			
		return null;
	}
	
	// Holds the views of a row
	private static class ViewHolder {
		TextView textViewFromTo;
		TextView textViewState;
	}

	private Spanned getFromToHtmlText(TimeSlot timeSlot) {

		// getColor returns an ARGB int, and dropping the first two hex digits removes the alpha;
		// for example, 0xFF1E88E5 gives "#1e88e5". This holds only for an opaque color whose hex
		// form has eight digits.
		String colorHex = "#" + Integer.toHexString(context.getResources().getColor(R.color.theme_color_blue)).substring(2);
		return Html.fromHtml("<b><font color=\"" + colorHex + "\">" + timeSlot.getFrom().toString(context) + "</font></b> - "
				+ "<b><font color=\"" + colorHex + "\">" + timeSlot.getTo().toString(context) + "</font></b>");
	}

}
