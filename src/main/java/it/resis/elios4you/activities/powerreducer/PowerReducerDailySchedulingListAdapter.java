package it.resis.elios4you.activities.powerreducer;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerScheduleAction;
import it.resis.elios4you.framework.scheduling.Time;
import it.resis.elios4you.framework.scheduling.TimeSlot;

import java.util.HashMap;
import java.util.List;

/**
 * Each row map is read by the keys "from", "to", "timeSlot" and "state", and each value is cast to
 * the type used here. A missing or differently typed entry fails when the row is bound.
 */
public class PowerReducerDailySchedulingListAdapter extends SimpleAdapter {
    // list adapter data, held by each instance
    private Context context;
    private int resource;
    private List<HashMap<String, Object>> listMap;

    // reuse view holder pattern
    private static class ViewHolder {
        TextView textViewFromTo;
        TextView textViewState;
    }

    // a list of keys of the map to display
    protected static String[] fromList;
    // a list of resource ids
    protected static int[] resourceList;
    // size holder
    protected int size = 0;

    /**
     * Class constructor
     * @param context
     * @param data
     * @param resource
     * @param from
     * @param to
     */
    public PowerReducerDailySchedulingListAdapter(Context context, List<HashMap<String, Object>> data,
                                                  int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.listMap = data;
        this.context = context;
        this.resource = resource;
        this.resourceList = to;
        this.fromList = from;
    }

    /**
     * Method called by the list view to populate list items.
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view already carries its holder from setTag, so inflating and looking up the
        // views happen only for new rows.
        if (convertView == null) {
            // get inflater from activity context
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the given resource view
            convertView = inflater.inflate(resource, parent, false);

            // setup view holder reuse
            viewHolder = new ViewHolder();

            // setup static items in view holder
            // from to
            Time timeFrom = (Time)listMap.get(position).get("from");
            Time timeTo = (Time)listMap.get(position).get("to");
            viewHolder.textViewFromTo = (TextView)convertView.findViewById(R.id.textViewFromTo);
            viewHolder.textViewFromTo.setText(timeFrom.toString(context) + "-" + timeTo.toString(context));
            // state
            viewHolder.textViewState = (TextView)convertView.findViewById(R.id.textViewState);
            PowerReducerScheduleAction state = (PowerReducerScheduleAction)listMap.get(position).get("state");
            viewHolder.textViewState.setText(getPowerReducerActionText(state));
            viewHolder.textViewState.setBackgroundColor(PowerReducerSchedulerColorHelper.getColor(context, state));
            viewHolder.textViewState.setTextColor(PowerReducerSchedulerColorHelper.getInverseColor(context, state));

            // set tag for fast access to view holder when it is reused
            convertView.setTag(viewHolder);
        }
        else {
            // reuse the view holder of the recycled view
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // setup data holder
        for (int i = 0; i < fromList.length; i++) {
            // This replaces the text set at inflation with the colored "timeSlot" range, so a
            // shown row displays the slot's bounds, not the "from" and "to" entries. Every pass of
            // the loop writes the same values for this position.
            viewHolder.textViewFromTo = (TextView)convertView.findViewById(R.id.textViewFromTo);
            viewHolder.textViewFromTo.setText(getFromToHtmlText((TimeSlot)listMap.get(position).get("timeSlot")));
            PowerReducerScheduleAction state = (PowerReducerScheduleAction)listMap.get(position).get("state");
            viewHolder.textViewState.setText(getPowerReducerActionText(state));
            viewHolder.textViewState.setBackgroundColor(PowerReducerSchedulerColorHelper.getColor(context, state));
            viewHolder.textViewState.setTextColor(PowerReducerSchedulerColorHelper.getInverseColor(context, state));
        }

        // return inflated view
        return convertView;
    }

    /**
     * Get power reducer action text to be used as a value in views
     * @param action
     * @return
     */
    public String getPowerReducerActionText(PowerReducerScheduleAction action) {
        // Values 0 off, 1 boost and 2 auto match the SELECTION_* constants of the dialog helper.
        // Any other value gives null, and a null action throws NullPointerException.
        switch (action.getValue()) {
            case 0:
                return context.getString(R.string.power_reducer_state_off);
            case 2:
                return context.getString(R.string.power_reducer_state_auto);
            case 1:
                return context.getString(R.string.power_reducer_state_boost);
        }

        return null;
    }

    /**
     * Get HTML formatted FROM - TO string
     * @param timeSlot
     * @return
     */
    private Spanned getFromToHtmlText(TimeSlot timeSlot) {
        // color as #RRGGBB, alpha dropped
        int itemColor = context.getResources().getColor(R.color.theme_color_blue);
        // The hex string of an ARGB int has eight digits when alpha is at least 0x10, and cutting
        // the first two leaves #RRGGBB. For example, 0xFF1E88E5 gives "ff1e88e5", which becomes
        // "#1e88e5".
        String color = "#" + Integer.toHexString(itemColor).substring(2);

        // get data from schedule item
        String dynamicText = "<b><font color=\"" + color + "\">" + timeSlot.getFrom().toString(context)+"</font></b>"+
                " - "+
                "<b><font color=\"" + color +"\">"+timeSlot.getTo().toString(context)+"</font></b>";

        // return string
        return Html.fromHtml(dynamicText);
    }
}
