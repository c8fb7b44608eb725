/*
 * Drives the appliances bar on the synoptic view: it shows, hides and fills the power-reducer,
 * relay and up to four plug items from a status DataSet. The constructor looks up every child view
 * from the parent, makes the whole bar open the device list when tapped, and starts with relay,
 * power reducer and plugs hidden. Each update call first reads the global demo flag, then
 * refreshes the power reducer, relay, plugs and measure item in that order. Local settings decide
 * which items may appear, and getFormattedPowerValue turns watts into the text under each icon.
 */
package it.resis.elios4you.activities.monitor;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.widget.SvgImageView;
import it.resis.elios4you.widgets.synoptic.SynopticEvolution;

import org.json.JSONException;
import org.json.JSONObject;

public class AppliancesBarHelperEvolution {
    private ActivityEnergyMonitor activity;
    private LinearLayout container;
    /**
     * Refreshed from the global data set at the start of every update, so the demo changes to the
     * relay and to the second plug follow the current mode.
     */
    public boolean isDemoMode = false;

    /**
     * Used by getFormattedPowerValue: below 1000 W the value is shown as whole watts, otherwise as
     * kilowatts with two decimals.
     */
    static final String valueSmallMetric = "%.0f W";
    static final String valueLargeMetric = "%.2f kW";

    private SvgImageView ivMeasureTA;
    private TextView tvMeasureTA;
    private SvgImageView ivMeasureTASignal;
    private ViewGroup itemMeasureTA;

    private SvgImageView ivRelay;
    private TextView tvRelay;
    private ViewGroup itemRelay;

    private SvgImageView ivPowerReducer;
    private TextView tvPowerReducer;
    private ViewGroup itemPowerReducer;

    /**
     * The three plug arrays are parallel: slot i of items, ivPlugs and tvPlugs belongs to the same
     * on-screen plug, and all three hold exactly four entries.
     */
    private ViewGroup[] items;
    private SvgImageView[] ivPlugs;
    private TextView[] tvPlugs;

    public AppliancesBarHelperEvolution(SynopticEvolution parent) {
        // The parent's context must be an ActivityEnergyMonitor, or this cast throws; the activity
        // is later used for resources, strings and for starting the device list.
        activity = (ActivityEnergyMonitor) parent.getContext();

        container = (LinearLayout) parent.findViewById(R.id.appliances);
        container.setClickable(true);
        // Tapping anywhere on the bar opens the device list, so the individual items need no click
        // handling of their own.
        container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.startActivity(new Intent(activity.getBaseContext(), ActivityMonitorDeviceList.class));
            }
        });

        itemMeasureTA = (ViewGroup) parent.findViewById(R.id.itemMeasureTA);
        ivMeasureTA = (SvgImageView) parent.findViewById(R.id.ivMeasureTA);
        tvMeasureTA = (TextView) parent.findViewById(R.id.tvMeasureTA);
        ivMeasureTASignal = (SvgImageView) parent.findViewById(R.id.ivMeasureTASignal);

        itemRelay = (ViewGroup) parent.findViewById(R.id.itemRelay);
        ivRelay = (SvgImageView) parent.findViewById(R.id.cdRelay);
        tvRelay = (TextView) parent.findViewById(R.id.tvRelay);

        itemPowerReducer = (ViewGroup) parent.findViewById(R.id.itemPowerReducer);
        ivPowerReducer = (SvgImageView) parent.findViewById(R.id.cdPowerReducer);
        tvPowerReducer = (TextView) parent.findViewById(R.id.tvPowerReducer);

        // Plug slots are filled in layout order 1 to 4, and update code addresses them by position
        // in the plugs array, not by plug id.
        items = new ViewGroup[4];
        items[0] = (ViewGroup) parent.findViewById(R.id.itemPlug1);
        items[1] = (ViewGroup) parent.findViewById(R.id.itemPlug2);
        items[2] = (ViewGroup) parent.findViewById(R.id.itemPlug3);
        items[3] = (ViewGroup) parent.findViewById(R.id.itemPlug4);

        ivPlugs = new SvgImageView[4];
        ivPlugs[0] = (SvgImageView) parent.findViewById(R.id.cdPlug1);
        ivPlugs[1] = (SvgImageView) parent.findViewById(R.id.cdPlug2);
        ivPlugs[2] = (SvgImageView) parent.findViewById(R.id.cdPlug3);
        ivPlugs[3] = (SvgImageView) parent.findViewById(R.id.cdPlug4);

        tvPlugs = new TextView[4];
        tvPlugs[0] = (TextView) parent.findViewById(R.id.tvPlug1);
        tvPlugs[1] = (TextView) parent.findViewById(R.id.tvPlug2);
        tvPlugs[2] = (TextView) parent.findViewById(R.id.tvPlug3);
        tvPlugs[3] = (TextView) parent.findViewById(R.id.tvPlug4);

        // Optional items start hidden so nothing shows until the first update has decided what is
        // enabled; the measure item is hidden later by updateMeasureTA.
        itemRelay.setVisibility(View.GONE);
        itemPowerReducer.setVisibility(View.GONE);

        final int plugCount = ivPlugs.length;
        for (int i = 0; i < plugCount; i++) {
            items[i].setVisibility(View.GONE);
        }
    }

    public LinearLayout getContainer() {
        return container;
    }

    /**
     * Order matters only in that the demo flag must be read before the relay and plug updates,
     * which check it.
     */
    public void update(DataSet dataSet) {
        isDemoMode = GlobalDataSet.getInstance().getDataSet().getBoolean("demoMode");
        updatePowerReducerItem(dataSet);
        updateRelayItem(dataSet);
        updatePlugItems(dataSet);
        updateMeasureTA(dataSet);
    }

    /**
     * Mirrors the settings checks made by the item updates: the power reducer counts only when it
     * is in the bar and not shown in detail, and relay or plugs count when their bar setting is
     * on. Device state is not considered here.
     */
    public boolean isSomethingVisible() {
        return (Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible()) && !Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible()
                ||
                (Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarRelayVisible())
                ||
                (Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPlugsVisible());
    }

    private void updatePlugItems(DataSet dataSet) {
        // Uso l'intero oggetto RedCAP per avere il campo online
        try {
            // The whole RedCAP object is parsed from its JSON string; any parse error or missing
            // key jumps to the catch, which leaves the plug items as the last update left them.
            JSONObject redcap = new JSONObject(dataSet.getString("redcap_data"));
            // All plug slots are hidden when RedCAP is disabled, has no plugs, or the plugs are
            // turned off in the bar settings.
            if (!redcap.getBoolean("enabled") || (redcap.getJSONArray("plugs").length() == 0) || !Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPlugsVisible()) {
                final int plugCount = ivPlugs.length;
                for (int i = 0; i < plugCount; i++) {
                    items[i].setVisibility(View.GONE);
                }
            }
            else {
                // Nascondo sempre tutti
                final int plugCount = ivPlugs.length;
                // Every slot is reset to hidden first so that plugs removed since the last update
                // disappear; only the ones still listed are shown again below.
                for (int i = 0; i < plugCount; i++) {
                    items[i].setVisibility(View.GONE);
                }

                // Elaboro solo quelli presenti
                final int loadedPlugsCount = redcap.getJSONArray("plugs").length();
                // Plug i in the array fills slot i, so a list of two plugs fills slots 0 and 1 and
                // leaves 2 and 3 hidden.
                for (int i = 0; i < loadedPlugsCount; i++) {
                    JSONObject plug = redcap.getJSONArray("plugs").getJSONObject(i);

                    // The plug id, not its position, selects the icon chosen in local settings.
                    int index = plug.getInt("id");

                    // Visibile
                    items[i].setVisibility(View.VISIBLE);

                    // Icona in base all'assegnazione locale
                    String selectedPlugImageId = Elios4youApplication.getInstance().getLocalSettings().getRedCapPlugIcon(index);

                    Resources res = activity.getResources();
                    int iconId;
                    // The icon is looked up by name as the raw resource rc_item_ followed by the
                    // stored icon key; getIdentifier returns 0 when no such resource exists.
                    iconId = res.getIdentifier("rc_item_" + selectedPlugImageId, "raw", activity.getPackageName());
                    ivPlugs[i].setSvgResource(iconId);

                    // Personalizzazioni
                    if (i == 1) {
                        // In demo mode the second slot always shows the measure icon instead of
                        // its configured one.
                        if (isDemoMode) {
                            ivPlugs[i].setSvgResource(R.raw.rc_ta_measure);
                        }
                    }

                    int state = plug.getInt("state");
                    plug.getInt("mode");
                    int plugPower = plug.getInt("power");
                    boolean isOnline = plug.getBoolean("online");

                    // Demo mode also forces the second slot's power to 560, which
                    // getFormattedPowerValue shows as 560 W.
                    if (i == 1 && isDemoMode) {
                        plugPower = 560;
                    }

                    // Text is cleared first; the state branch below then sets it and the offline
                    // check may overwrite it.
                    tvPlugs[i].setText(null);

                    // State 0 shows the off tint and text; any other state shows the power value,
                    // and the tag records 0 or 1 for the icon.
                    if (state == 0) {
                        ivPlugs[i].replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_OFF);
                        tvPlugs[i].setText(activity.getText(R.string.state_off).toString().toUpperCase());
                        ivPlugs[i].setTag(0);
                    }
                    else {
                        tvPlugs[i].setText(getFormattedPowerValue(plugPower));
                        ivPlugs[i].replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_ON);
                        ivPlugs[i].setTag(1);
                    }

                    // Offline is checked last so it overrides both the tint and the text chosen
                    // above, whatever the state.
                    if (!isOnline) {
                        ivPlugs[i].replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_OFFLINE);
                        tvPlugs[i].setText(activity.getText(R.string.offline).toString().toUpperCase());
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateRelayItem(DataSet dataSet) {
        // The three relay values are read even when the relay is hidden.
        int relayState = dataSet.getInt("relay_state");
        int relayMode = dataSet.getInt("relay_mode");
        int relaySsv = dataSet.getInt("relay_ssv");

        if (Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarRelayVisible()) {
            itemRelay.setVisibility(View.VISIBLE);

            // Icona in base all'assegnazione locale
            String selectedRelayImageId = Elios4youApplication.getInstance().getLocalSettings().getRelayIcon();

            Resources res = activity.getResources();
            int iconId;
            // Same name-based icon lookup as for the plugs, using the relay icon key from local
            // settings.
            iconId = res.getIdentifier("rc_item_" + "" + selectedRelayImageId, "raw", activity.getPackageName());
            ivRelay.setSvgResource(iconId);

            // In demo mode the switch icon replaces the configured one.
            if (isDemoMode) {
                ivRelay.setSvgResource(R.raw.rc_item_switch);
            }


            if (relayState == 0) {
                ivRelay.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_OFF);
                tvRelay.setText(activity.getText(R.string.state_off).toString().toUpperCase());
            }
            else {
                ivRelay.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_ON);
                tvRelay.setText(activity.getText(R.string.state_on).toString().toUpperCase());
            }

            // Se relay SSV Mode lo stato on/off non va a buon fine
            if (relayMode == 2) {
                // In mode 2 the SSV value replaces the on/off result above: 0 shows off, 1 and 2
                // show on; any other value keeps the result from relay_state.
                switch (relaySsv) {

                    case 0:
                        ivRelay.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_OFF);
                        tvRelay.setText(activity.getText(R.string.state_off).toString().toUpperCase());
                        break;
                    case 1:
                        ivRelay.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_ON);
                        tvRelay.setText(activity.getText(R.string.state_on).toString().toUpperCase());
                        break;
                    case 2:
                        ivRelay.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_ON);
                        tvRelay.setText(activity.getText(R.string.state_on));

                        break;
                }
            }
        }
        else {
            itemRelay.setVisibility(View.GONE);
        }
    }

    private void updatePowerReducerItem(DataSet dataSet) {
        // The stored value is multiplied by 1000 before display, so 0.75 becomes 750 and is shown
        // as 750 W.
        float consumedPower = 1000.0f * dataSet.getFloat("consumedPowerByPowerReducer");
        boolean powerReducerEnabled = dataSet.getBoolean("power_reducer_enabled");
        int powerReducerSSVState = dataSet.getInt("power_reducer_ssv");

        // Shown only when the device reports the reducer enabled, the bar setting is on and the
        // detailed reducer view is off, the same test used by isSomethingVisible.
        if (powerReducerEnabled && (Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible()) && !Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible()) {
            itemPowerReducer.setVisibility(View.VISIBLE);

            // With boost remaining equal to 0xffff and no consumed power the item is shown as off
            // without looking at boost or SSV state.
            if (dataSet.getInt("power_reducer_boost_remaining") == 0xffff && consumedPower == 0) {
                ivPowerReducer.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_OFF);
                tvPowerReducer.setText(activity.getText(R.string.power_reducer_state_off).toString().toUpperCase());
            }
            else {
                boolean boost = dataSet.getBoolean("power_reducer_boost_active");
                if (boost) {
                    ivPowerReducer.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_ON);
                    tvPowerReducer.setText(activity.getText(R.string.power_reducer_state_boost).toString().toUpperCase());
                }
                else {
                    // SSV state 0 shows off, 1 shows boost, and 2 shows the consumed power; other
                    // values leave the icon and text unchanged.
                    switch (powerReducerSSVState) {

                        case 0: // Off
                            ivPowerReducer.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_OFF);
                            tvPowerReducer.setText(activity.getText(R.string.power_reducer_state_off).toString().toUpperCase());
                            break;

                        case 1: // Boost
                            ivPowerReducer.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_ON);
                            tvPowerReducer.setText(activity.getText(R.string.power_reducer_state_boost).toString().toUpperCase());
                            break;

                        case 2: // enabled

                            // Se zero non inizializzato
                            if (consumedPower == 0) {
                                ivPowerReducer.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_OFF);
                            }
                            else {
                                ivPowerReducer.replaceColor(0xffffffff, ActivityMonitorDeviceList.ICON_TINT_ON);
                                tvPowerReducer.setText(getFormattedPowerValue(consumedPower));
                            }

                            // The formatted power is written in both cases, so with zero power the
                            // text reads 0 W next to the off tint.
                            tvPowerReducer.setText(getFormattedPowerValue(consumedPower));
                            break;
                    }
                }
            }
        }
        else {
            itemPowerReducer.setVisibility(View.GONE);
        }
    }

    /**
     * The measure item is always hidden; the data set is not read.
     */
    private void updateMeasureTA(DataSet dataSet) {

        try {
            itemMeasureTA.setVisibility(View.GONE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Magnitude is compared so negative values switch units at -1000 too; 1234 W becomes 1.23 kW,
     * with the decimal separator of the default locale.
     */
    private static String getFormattedPowerValue(float value) {
        if (Math.abs(value) >= 1000.0f) {
            return String.format(valueLargeMetric, value / 1000.0f);
        }
        else {
            return String.format(valueSmallMetric, value);
        }
    }
}
