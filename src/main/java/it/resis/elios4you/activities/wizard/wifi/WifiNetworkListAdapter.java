/*
 * Renders the scanned Wi-Fi rows as list items showing SSID, BSSID and two icons, reading the row
 * maps it was built with rather than SimpleAdapter's from/to binding. getView inflates the layout
 * once per new view and caches its child views in a ViewHolder kept as the view's tag. Every call
 * then rebinds the holder from the row at the requested position.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class WifiNetworkListAdapter extends SimpleAdapter {

    /**
     * Static, so every instance shares these arrays and each new adapter overwrites the previous
     * one's values; getView reads fromList only for its length.
     */
    protected static int[] resourceList;
    protected static String[] fromList;
    private Context context;
    private int resource;
    private List<HashMap<String,Object>> listMap;
    protected int size =0;

    /**
     * The list, context and layout belong to each instance.
     */
    public WifiNetworkListAdapter(Context context, List<HashMap<String,Object>> listMap, int resource, String[] from, int[] resourceList) {
        super(context, listMap, resource, from, resourceList);
        this.listMap = listMap;
        this.context = context;
        this.resource = resource;
        WifiNetworkListAdapter.resourceList=resourceList;
        WifiNetworkListAdapter.fromList=from;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A fresh view is inflated without attaching to parent, since the ListView attaches it
        // itself.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.networkName = (TextView) convertView.findViewById(R.id.wifiEntryName);
            holder.networkName.setText((String) listMap.get(position).get("SSID"));
            holder.networkInformation = (TextView) convertView.findViewById(R.id.wifiEntryInformation);
            holder.networkInformation.setText((String) listMap.get(position).get("BSSID"));
            holder.iconSecurity = (ImageView) convertView.findViewById(R.id.wifiEntrySecurityIcon);
            SystemUtilities.setImageViewLayerType(holder.iconSecurity);
            // A row that lacks an iconSecurity or iconCompatibility key yields null, which clears
            // the image.
            holder.iconSecurity.setImageDrawable((Drawable) listMap.get(position).get("iconSecurity"));
            holder.iconCompatibility = (ImageView) convertView.findViewById(R.id.wifiEntryCompatibility);
            SystemUtilities.setImageViewLayerType(holder.iconCompatibility);
            holder.iconCompatibility.setImageDrawable((Drawable) listMap.get(position).get("iconCompatibility"));
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rebinding happens on every call so a recycled view shows the current row instead of the
        // one it was inflated for.
        for(int x = 0; x < WifiNetworkListAdapter.fromList.length; x++)
        {
            holder.networkName.setText((String) listMap.get(position).get("SSID"));
            holder.networkInformation.setText((String) listMap.get(position).get("BSSID"));
            holder.iconSecurity.setImageDrawable((Drawable) listMap.get(position).get("iconSecurity"));
            holder.iconCompatibility.setImageDrawable((Drawable) listMap.get(position).get("iconCompatibility"));
        }
        return convertView;
    }

    /**
     * Holds the row's child views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView networkName;
        TextView networkInformation;
        ImageView iconSecurity;
        ImageView iconCompatibility;
    }

}
