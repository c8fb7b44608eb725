/*
 * Compound view showing alarm states, relay state, device identity and a vendor logo on the
 * installation info page. The constructor inflates the child layout into this view.
 * onFinishInflate then caches child references, draws the fixed icons, shows the device identity
 * read from shared preferences and picks the logo once. update repaints the four alarms and the
 * relay from a status DataSet each time it is called. Alarm titles come from the device
 * configuration held by DeviceManager, not from the DataSet.
 */
package it.resis.elios4you.activities.monitor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PanelInstallationInfo extends LinearLayout {

    /**
     * Alarm title labels; update fills them from the configured alarm names or from a default
     * string.
     */
    private TextView textViewAlarm1Title;
    private TextView textViewAlarm2Title;
    private RelativeLayout layoutAlarm1;
    private RelativeLayout layoutAlarm2;
    private RelativeLayout layoutAlarmNoProduction;
    private RelativeLayout layoutWithdrawnAlarm;
    private TextView tvAlarm1;
    private TextView tvAlarm2;
    private TextView tvAlarmNoProduction;
    private TextView tvAlarmConsumption;
    private ImageView imageViewAlarm1;
    private ImageView imageViewAlarm2;
    private ImageView imageViewAlarmNoProduction;
    private ImageView imageViewWithdrawnAlarm;
    /**
     * update always sets this container to GONE, whatever the alarm flags are.
     */
    private RelativeLayout layoutNoAlarm;
    private ImageView imageViewRelaySwitch;
    private TextView textViewRelayState;

    /**
     * Inflating with attachToRoot true makes the layout's views children of this panel, so they
     * exist when onFinishInflate looks them up.
     */
    public PanelInstallationInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Load the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_installation_info_panel, this, true);
    }

    @Override
    public void onFinishInflate() {

        // onFinishInflate runs after the constructor has inflated the children, so every
        // findViewById below can find them.
        super.onFinishInflate();

        this.textViewAlarm1Title = (TextView) findViewById(R.id.textViewAlarm1Title);
        this.textViewAlarm2Title = (TextView) findViewById(R.id.textViewAlarm2Title);

        this.layoutAlarm1 = (RelativeLayout) findViewById(R.id.layoutAlarm1);
        this.layoutAlarm2 = (RelativeLayout) findViewById(R.id.layoutAlarm2);
        this.layoutAlarmNoProduction = (RelativeLayout) findViewById(R.id.layoutAlarmNoProduction);
        this.layoutWithdrawnAlarm = (RelativeLayout) findViewById(R.id.layoutWithdrawnAlarm);
        this.tvAlarm1 = (TextView) findViewById(R.id.tvAlarm1);
        this.tvAlarm2 = (TextView) findViewById(R.id.tvAlarm2);
        this.tvAlarmNoProduction = (TextView) findViewById(R.id.tvAlarmNoProduction);
        this.tvAlarmConsumption = (TextView) findViewById(R.id.tvAlarmConsumption);
        this.imageViewAlarm1 = (ImageView) findViewById(R.id.imageViewAlarm1);
        this.imageViewAlarm2 = (ImageView) findViewById(R.id.imageViewAlarm2);
        this.imageViewAlarmNoProduction = (ImageView) findViewById(R.id.imageViewAlarmNoProduction);
        this.imageViewWithdrawnAlarm = (ImageView) findViewById(R.id.imageViewWithdrawnAlarm);
        this.layoutNoAlarm = (RelativeLayout) findViewById(R.id.layoutNoAlarm);


        //Set the layer type in order to allow Android to manage the shadows of the picture
        SystemUtilities.setImageViewLayerType(this.imageViewAlarm1);
        SystemUtilities.setImageViewLayerType(this.imageViewAlarm2);

        // The alarm 2, no-production and withdrawn icons get an initial drawable here, and update
        // replaces it with the on or off variant on each call. Alarm 1 gets no initial drawable,
        // so its icon stays as the layout declares it until the first update.
        this.imageViewAlarm2.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.alarms_bar_2, -16777216, -2039584));

        //Set the layer type in order to allow Android to manage the shadows of the picture
        SystemUtilities.setImageViewLayerType(this.imageViewAlarmNoProduction);

        this.imageViewAlarmNoProduction.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.alarms_bar_no_production, -16777216, -2039584));

        //Set the layer type in order to allow Android to manage the shadows of the picture
        SystemUtilities.setImageViewLayerType(this.imageViewWithdrawnAlarm);

        this.imageViewWithdrawnAlarm.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(),R.raw.alarms_bar_withdrawal, -16777216, -2039584));


        ImageView imageViewDeviceId = (ImageView) findViewById(R.id.imageDeviceId);
        imageViewDeviceId.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(),R.raw.device_identity, -16777216, -2039584));

        //Set the layer type in order to allow Android to manage the shadows of the picture
        SystemUtilities.setImageViewLayerType(imageViewDeviceId);

        //Set the connection configuration
        ConnectionConfiguration config = new ConnectionConfiguration();
        // The device identity is read once here from shared preferences. update never refreshes
        // it, so a changed identity shows only after the panel is inflated again.
        config.loadFromSharedPreferences(this.getContext());

        TextView textViewDeviceIdValue = (TextView) findViewById(R.id.textViewDeviceIdValue);
        textViewDeviceIdValue.setText(config.getDeviceIdentity());

        //Relay Switch
        this.imageViewRelaySwitch = (ImageView) findViewById(R.id.imageViewRelaySwitch);
        // The relay image only gets its layer type here; its drawable is chosen in update from
        // relay_state.
        SystemUtilities.setImageViewLayerType(this.imageViewRelaySwitch);

        this.textViewRelayState = (TextView) findViewById(R.id.textViewRelaySwitchValue);

        // Runs last, after all other lookups, and picks the logo only once per inflation.
        applyUICustomization();
    }

    /**
     * Maps relay_mode 0 to 3 to a localized mode name. Any other value falls through the switch
     * and yields an empty string, so the relay text ends with empty parentheses.
     */
    private String getRelayModeText(DataSet statusDataSet) {

        String sReturn = "";

        switch(statusDataSet.getInt("relay_mode")) {

            case 0: //Manual
                sReturn = this.getResources().getString(R.string.mode_manual);
                break;

            case 1: //Auto
                sReturn = this.getResources().getString(R.string.mode_auto);
                break;

            case 2: //Timer
                sReturn = this.getResources().getString(R.string.mode_timer);
                break;

            case 3: //Export control
                sReturn = this.getResources().getString(R.string.relay_mode_export_control);
                break;

        }

        return sReturn;
    }

    /**
     * Must follow onFinishInflate, since every view field it writes is null before that. Each call
     * rewrites every alarm and relay view, so it can be called repeatedly with fresh data.
     */
    public void update(DataSet statusDataSet) {

        // Get the configuration
        Elios4youConfiguration configuration = (Elios4youConfiguration) DeviceManager.getConfigurableDevice().getConfiguration();

        // A name that is null, empty or only whitespace falls back to the default title. For
        // example, a configured name of three spaces shows external_alarm_1_title, while a name
        // with spaces around text is shown untrimmed, because setText gets the original string.
        if ((configuration.getAlarm1Name() != null) && (!configuration.getAlarm1Name().trim().isEmpty())) {
            this.textViewAlarm1Title.setText(configuration.getAlarm1Name());
        } else {
            this.textViewAlarm1Title.setText(R.string.external_alarm_1_title);
        }

        //External Alarm 1
        if (statusDataSet.getBoolean("externalAlarm1") == true) { //Alarm is on
            // Each alarm flag sets both the status text and the icon in the same branch, so text
            // and picture match for that alarm.
            this.tvAlarm1.setText(R.string.activity_monitor_info_alarm_active);
            this.imageViewAlarm1.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.syn_alarm_1_on));
        } else {
            this.tvAlarm1.setText(R.string.activity_monitor_info_alarm_no_active);
            this.imageViewAlarm1.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.syn_alarm_1_off));
        }

        if ((configuration.getAlarm2Name() != null) && (!configuration.getAlarm2Name().trim().isEmpty())) {
            this.textViewAlarm2Title.setText(configuration.getAlarm2Name());
        } else {
            this.textViewAlarm2Title.setText(R.string.external_alarm_2_title);
        }

        //External Alarm 2
        if (statusDataSet.getBoolean("externalAlarm2") == true) { //Alarm is on
            this.tvAlarm2.setText(R.string.activity_monitor_info_alarm_active);
            this.imageViewAlarm2.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.syn_alarm_2_on));
        } else {
            this.tvAlarm2.setText(R.string.activity_monitor_info_alarm_no_active);
            this.imageViewAlarm2.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.syn_alarm_2_off));
        }

        //Withdrawn Alram
        if (statusDataSet.getBoolean("withdrawnAlarm") == true) { //Alarm is on
            this.tvAlarmConsumption.setText(R.string.activity_monitor_info_alarm_active);
            this.imageViewWithdrawnAlarm.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.syn_alarm_consumption_on));
        } else {
            this.tvAlarmConsumption.setText(R.string.activity_monitor_info_alarm_no_active);
            this.imageViewWithdrawnAlarm.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.syn_alarm_consumption_off));
        }

        //noProductionAlarm
        if (statusDataSet.getBoolean("alarmNoProduction") == true) { //Alarm is on
            this.tvAlarmNoProduction.setText(R.string.activity_monitor_info_alarm_active);
            this.imageViewAlarmNoProduction.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.syn_alarm_production_on));
        } else {
            this.tvAlarmNoProduction.setText(R.string.activity_monitor_info_alarm_no_active);
            this.imageViewAlarmNoProduction.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.syn_alarm_production_off));
        }

        // Hidden unconditionally, even when all four flags are false.
        this.layoutNoAlarm.setVisibility(View.GONE);

        String sRelayText = "";

        //Relay
        if (statusDataSet.getInt("relay_state") == 1) {
            // Only relay_state equal to 1 counts as on; 0 or any other value shows the off image
            // and text.
            this.imageViewRelaySwitch.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.relay_switch_on, -16777216, -2039584));
            sRelayText = this.getResources().getString(R.string.activity_monitor_info_relay_switch_on);
            // Example: relay_state 1 with relay_mode 1 gives the switch-on string, a space, then
            // the mode_auto string in parentheses.
            sRelayText = sRelayText + " (" + this.getRelayModeText(statusDataSet) + ")";

        } else {
            this.imageViewRelaySwitch.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(), R.raw.relay_switch_off, -16777216, -2039584));
            sRelayText = this.getResources().getString(R.string.activity_monitor_info_relay_switch_off);
            sRelayText = sRelayText + " (" + this.getRelayModeText(statusDataSet) + ")";
        }

        this.textViewRelayState.setText(sRelayText);

    }

    /**
     * Loads the vendor logo from one of two sources. If opening the stream fails for any reason,
     * the logo view is hidden; if it succeeds, the logo is decoded and shown.
     */
    private void applyUICustomization() {
        ImageView imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);

        //Get the hw vendor Id
        String hardwareVendorId = Elios4youApplication.getInstance().getLocalSettings().getHardwareVendorId();
        String cacheDir = Elios4youApplication.getApplicationStorageFolder();
        File localImageFile = null;

        //Is the default one?
        InputStream inputStream = null;
        try {

            // Vendor "00" reads e4y_custom_logo.png from the storage folder. Any other id opens
            // the bundled drawable vendor_logo_<id> in lower case, e.g. id "0C" looks up vendor_logo_0c.
            if (hardwareVendorId.equals("00")) {

                String localFileName = cacheDir + "/" + "e4y_custom_logo" + ".png";
                localImageFile = new File(localFileName);
                // FileInputStream throws when the file is absent, which leaves inputStream null,
                // so the logo is hidden.
                inputStream = new FileInputStream(localImageFile);

            } else {
                String hwVendorFilename = "vendor_logo_" + hardwareVendorId.toLowerCase() + ".png";
                String localFileName = cacheDir + "/" + hwVendorFilename;

                localImageFile = new File(localFileName);

                // getIdentifier returns 0 when no drawable of that name exists, and
                // openRawResource then throws. The empty catch turns that into a hidden logo, as
                // it does for a null vendor id.
                int resourcePicId = getResources().getIdentifier(hwVendorFilename.replace(".png", ""), "drawable", this.getContext().getPackageName());
                inputStream = getResources().openRawResource(resourcePicId);

            }
        } catch (Exception ex) {
        }
        if (inputStream != null) {

            try {
                //Customize the UI
                Drawable drawable = Drawable.createFromStream(inputStream, null);
                inputStream.close();

                //Set the layer type in order to allow Android to manage the shadows of the picture
                SystemUtilities.setImageViewLayerType(imageViewLogo);

                imageViewLogo.setImageDrawable(drawable);
                imageViewLogo.setVisibility(View.VISIBLE);
            } catch (Exception ex) {

            }
        } else {
            imageViewLogo.setVisibility(View.GONE);
        }

    }
}
