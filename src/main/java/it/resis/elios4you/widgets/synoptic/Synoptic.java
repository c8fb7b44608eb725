/*
 * Custom RelativeLayout that draws a live diagram of an energy installation. It shows grid,
 * production and consumption meters, an optional power reducer element, and frame animations
 * between them that are chosen from the device state. After inflation, the child views are looked
 * up and wired; onMeasure picks one square item size that fits the offered space, and onLayout
 * applies it to the children and starts a timer that reveals the widget. Callers push data through
 * update(DataSet), which sets meter ranges, values, animations and signal icons. setDataSet
 * separately stores the set that the demo-mode control and the power reducer menu task read. A
 * menu choice runs in an AsyncTask that sends a command or opens an activity, with a retry prompt
 * when the connection fails.
 */
package it.resis.elios4you.widgets.synoptic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.PopUpDialogHelper;
import it.resis.elios4you.activities.monitor.ActivityMonitorDeviceList;
import it.resis.elios4you.activities.powerreducer.ActivityItemIcon;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerBoost;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerConfiguration;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerWeeklyScheduler;
import it.resis.elios4you.activities.powerreducer.PowerReducerContextPopUpDialogHelper;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.devices.IConfigurable;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;
import it.resis.elios4you.framework.remotedevice.elios4you.StatusDSC;
import it.resis.elios4you.framework.remotedevice.elios4you.StatusDataSetHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.SynopticState;
import it.resis.elios4you.framework.svg.SvgCache;

import java.net.ConnectException;

public class Synoptic extends RelativeLayout {

    public static final String TAG = "Synoptic";

    /**
     * Taken once when the view object is created, from the shared DeviceManager; the cast on the
     * next line throws ClassCastException if that device does not implement IConfigurable.
     */
    private RemoteDevice remoteDevice = DeviceManager.getRemoteDevice();
    private IConfigurable configurableDevice = (IConfigurable) remoteDevice;

    /**
     * Parsed device data
     */
    private DataSet dataSet;

    /**
     * Last central flow animation displayed
     */
    private int lastCentralFlowAnimation = 0;

    /**
     * Status of the synoptic show
     */
    private boolean itemsVisible = false;

    /**
     * The widget will be automatically resized but only if the parent
     * is able to give him enough place on screen to avoid clipping.
     * This flag is set to true when the measured size is usable
     * and set to false otherwise.
     */
    private boolean validSize = false;

    /**
     * Current animation displayed for power reducer
     */
    private int lastPowerReducerAnimation = 0;

    private boolean visibleAfterResize = false;

    private boolean prLayoutReq = false;

    private RelativeLayout prFlowContainer;

    /**
     * Production top separator
     */
    private View ivTopSeparator;

    /**
     * Central flow animation
     */
    private ImageView ivFlow;

    /**
     * PowerReducer flow image
     */
    private ImageView ivPRFlow;

    /**
     * Power reducer content
     */
    private PowerReducerElement powerReducer;

    /**
     * Grid content
     */
    private EnergyMeterElement grid;

    /**
     * Production item layout
     */
    private EnergyMeterElement production;

    /**
     * Consumption energy meter
     */
    private EnergyMeterElement consumption;

    /**
     * Progress dialog shown while a power reducer action is handled
     */
    private ProgressDialog progressDialog;

    /**
     * Size of production and consumption
     */
    private float itemSize;

    /**
     * Animation width
     */
    private float animationWidth;

    /**
     * Animation height
     */
    private float animationHeight;

    /**
     * Separator width
     */
    private float separatorWidth;

    /**
     * Contextual dialog for power reducer
     */
    private PowerReducerContextPopUpDialogHelper powerReducerDialogHelper;

    /**
     * True if the power reducer must be visible,
     * false otherwise
     */
    boolean prVisible = false;

    /**
     * Timer to delay showing the widget
     */
    private CountDownTimer timerVisible;

    /**
     * Inflates the layout with this view as root and starts hidden. It prepares, but does not
     * start, a one-shot 1.5 second timer; onLayout starts it once sizes have been applied.
     */
    public Synoptic(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_synoptic_simple, this, true);

        this.setVisibility(INVISIBLE);

        // Waits before making the view visible, so that it is not
        // shown before being laid out.
        timerVisible = new CountDownTimer(1500, 1500) {

            // Only the end of the countdown matters here: the interval equals the total time and
            // onTick is empty.
            @Override
            public void onTick(long l) {
                // NOTHING TO DO
            }

            @Override
            public void onFinish() {
                Synoptic.this.setVisibility(VISIBLE);
            }
        };

    }

    /**
     * Resolves the child views, sets icons and initial visibility, then calls initialize, which
     * relies on those references being set. In the layout editor everything after super is
     * skipped.
     */
    @Override
    public void onFinishInflate() {

        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }

        // Finds references to UI widgets
        this.ivTopSeparator = this.findViewById(R.id.viewTopSeparator);
        this.prFlowContainer = (RelativeLayout) findViewById(R.id.prFlowContainer);
        this.ivFlow = (ImageView) this.findViewById(R.id.imageViewFlowAnimation);
        this.ivFlow.setVisibility(View.INVISIBLE);
        this.ivPRFlow = (ImageView) this.findViewById(R.id.ivPRFlow);
        // The power reducer flow starts GONE so it takes no room until update finds the power
        // reducer visible.
        this.ivPRFlow.setVisibility(View.GONE);
        this.grid = (EnergyMeterElement) this.findViewById(R.id.synopticItemGrid);
        this.grid.setIcon(SvgCache.getSvgPictureDrawable(this.getResources(),
                R.raw.electric_line,
                Color.BLACK,
                -1118482));
        this.grid.setSignalImageLocation(EnergyMeterElement.IconLocation.LEFT);
        this.production = (EnergyMeterElement) this.findViewById(R.id.synopticItemProduction);
        this.consumption = (EnergyMeterElement) this.findViewById(R.id.synopticItemConsumption);
        this.consumption.setIcon(SvgCache.getSvgPictureDrawable(this.getResources(),
                R.raw.house,
                Color.BLACK,
                -1118482));
        this.powerReducer = (PowerReducerElement) this.findViewById(R.id.synopticItemPowerReducer);

        // Hides the items
        this.grid.setVisibility(View.INVISIBLE);
        this.consumption.setVisibility(View.INVISIBLE);
        this.consumption.setSignalImageLocation(EnergyMeterElement.IconLocation.LEFT);
        this.production.setVisibility(View.INVISIBLE);
        this.powerReducer.setVisibility(View.GONE);
        this.setVisibility(View.INVISIBLE);

        // Resets the items visible status
        itemsVisible = false;

        // Once all the view have been processed,
        // do the initilization
        initialize();

    }

    /**
     * Chooses a square item size from the offered space and derives the animation and separator
     * sizes from it, for onLayout to apply. A side without an exact size falls back to 100 pixels,
     * and an AT_MOST limit can lower that further.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();

        // set the dimensions
        if (widthMode == MeasureSpec.EXACTLY) {
            // widthSize is already set
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // take widthSize as max value
            widthSize = Math.min(100, widthSize);
        } else {
            // everything is permitted
            widthSize = 100;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // heightSize is already set
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // take heightSize as max value
            heightSize = Math.min(100, heightSize);
        } else {
            // everything is permitted
            heightSize = 100;
        }

        // Informs the widget not finishing correctly initialized
        // if some values are missing
        if (heightSize <= 0 || widthSize <= 0) {
            validSize = false;
            return;
        }
        validSize = true;

        // Computes the size to use (must have symmetrical height and width)
        itemSize = (Math.max(heightSize, widthSize)) / 2.0f;

        // Ensures all the widget can be displayed
        boolean sizeOk;
        // Divides itemSize by 1.05 per pass until two items plus the animation fit the height
        // minus padding, and two items plus a separator fit the width. For 400 by 300 with no
        // padding, 200 needs about 2.645 times itemSize, 529, of height, so 12 passes bring it to
        // about 111.4. That gives an animation of about 71.9 by 184.2 and a separator of about
        // 22.3.
        do {
            animationHeight = itemSize / 1.55f;
            animationWidth = animationHeight * 2.5635593f;
            separatorWidth = itemSize / 5;

            sizeOk = true;

            // Checks if the height is enough to display the widget
            if (animationHeight + (itemSize * 2) > heightSize - paddingTop - paddingBottom) {
                sizeOk = false;
            }

            // Checks if the with is enough to display the widget
            if (itemSize * 2 + separatorWidth > widthSize) {
                sizeOk = false;
            }

            // If size is not ok, reduces it
            if (!sizeOk) {
                itemSize /= 1.05f;
            }

        } while (!sizeOk);

        // Updates the size to correctly display the widget
        // to be sure to avoid clipping when displayed on screen.
        this.setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Copies the sizes computed in onMeasure into the children's layout params, but only when the
     * last measure was valid and the bounds changed. setLayoutParams requests another layout, and
     * a pass with unchanged bounds stops at the changed check.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (isInEditMode()) {
            return;
        }

        // Check if the widget can be correctly displayed
        if (!validSize) {
            return;
        }

        // Do nothing if nothing has been changed
        if (!changed) {
            return;
        }

        // Resizes the top separator
        ivTopSeparator.getLayoutParams().width = (int) separatorWidth;
        ivTopSeparator.getLayoutParams().height = (int) itemSize;
        ivTopSeparator.setLayoutParams(ivTopSeparator.getLayoutParams());

        // Resizes the animation
        this.ivFlow.getLayoutParams().height = (int) (animationHeight);
        this.ivFlow.getLayoutParams().width = (int) animationWidth;
        this.ivFlow.setLayoutParams(this.ivFlow.getLayoutParams());

        // Resizes the animation
        this.ivPRFlow.getLayoutParams().width = (int) (separatorWidth);
        // Keeps the power reducer flow at a fixed aspect ratio from the separator width: 22.3
        // divided by the constant gives a height of about 30.
        this.ivPRFlow.getLayoutParams().height = (int) (separatorWidth / 0.7443609f);
        this.ivPRFlow.setLayoutParams(this.ivPRFlow.getLayoutParams());

        // Resizes the grid
        this.grid.getLayoutParams().width = (int) itemSize;
        this.grid.getLayoutParams().height = (int) itemSize;
        this.grid.setLayoutParams(grid.getLayoutParams());

        // Resizes the production
        this.production.getLayoutParams().width = (int) itemSize;
        this.production.getLayoutParams().height = (int) itemSize;
        this.production.setLayoutParams(this.production.getLayoutParams());

        // Resizes the consumption
        this.consumption.getLayoutParams().width = (int) itemSize;
        this.consumption.getLayoutParams().height = (int) itemSize;
        this.consumption.setLayoutParams(consumption.getLayoutParams());

        // Resizes the power reducer item
        this.powerReducer.getLayoutParams().width = (int) itemSize;
        this.powerReducer.getLayoutParams().height = (int) itemSize;
        this.powerReducer.setLayoutParams(powerReducer.getLayoutParams());

        // Forces to redraw everything
        this.invalidate();

        // The reveal timer is started only while the widget is still hidden; after onFinish has
        // made it visible, later layouts do not start it.
        if (getVisibility() == View.INVISIBLE) {
            timerVisible.start();
        }

    }

    /**
     * Shows the meters and the central animation, then attaches listeners: the production meter
     * drives demo-mode changes, the consumption meter opens the device list, and the power reducer
     * opens the context dialog. The final update draws nothing while the dataSet field is still
     * null, because update returns on null.
     */
    private void initialize() {
        // Shows the central animation
        this.ivFlow.setVisibility(View.VISIBLE);

        // Shows the grid energy meter
        this.grid.setVisibility(View.VISIBLE);

        // Shows the production energy meter
        this.production.setValueSettable(false);
        this.production.setVisibility(View.VISIBLE);
        this.production.getGauge().setColor(this.getResources().getColor(R.color.green));
        this.production.setOnSynopticItemActionListener(new OnElementActionListener() {

            @Override
            public void onSynopticItemAction(SynopticElement sender, int action) {
                // Only acts in demo mode
                if (!dataSet.getBoolean("demo_mode")) {
                    return;
                }

                StatusDSC.updateDemoData(dataSet);
                // Steps are 0.5. From 0.3, a decrement gives -0.2, which is clamped to 0. With a
                // meter maximum of 3, an increment from 2.8 gives 3.3, which is clamped to 3.
                switch (action) {
                    case MeterElement.ACTION_DECREMENT:
                        StatusDataSetHelper.setProducedPower(dataSet.getFloat("producedPower") - 0.5f, dataSet);
                        // The produced cannot be negative
                        if (dataSet.getFloat("producedPower") < 0) {
                            StatusDataSetHelper.setProducedPower(0, dataSet);
                        }
                        break;

                    case MeterElement.ACTION_INCREMENT:
                        StatusDataSetHelper.setProducedPower(dataSet.getFloat("producedPower") + 0.5f, dataSet);
                        // The produced cannot be greater than generation capacity
                        if (dataSet.getFloat("producedPower") > production.getMax()) {
                            StatusDataSetHelper.setProducedPower(production.getMax(), dataSet);
                        }
                        break;
                }
                StatusDSC.updateDemoData(dataSet);
                // Marked valid so that update passes true to setValidValue of every element.
                dataSet.setValid(true);
                update(dataSet);
            }

        });

        // Shows the consumption energy meter
        this.consumption.setValueSettable(false);
        this.consumption.setVisibility(View.VISIBLE);
        this.consumption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the activity from the view's own context without extras.
                getContext().startActivity(new Intent(getContext(), ActivityMonitorDeviceList.class));
            }

        });

        // Initializes the power reducer context dialog
        this.powerReducerDialogHelper = new PowerReducerContextPopUpDialogHelper();
        this.powerReducerDialogHelper.setOnDialogClickListener(new PopUpDialogHelper.OnDialogClickListener() {

            @Override
            public void OnDialogClick(int which) {
                // The task dismisses the dialog again in onPreExecute; which is passed on
                // unchanged as the action code handled in doInBackground.
                powerReducerDialogHelper.dismiss();

                // Handles the contextual menu
                new HandlePowerReducerContextMenuAction().execute(which);
            }
        });

        this.powerReducer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cast requires the widget's context to be an Activity; any other Context type
                // throws ClassCastException here.
                powerReducerDialogHelper.show((Activity) Synoptic.this.getContext(), R.layout.dialog_power_reducer_context);
            }
        });

        // Updates synoptic
        update(dataSet);
    }

    /**
     * Picks one frame animation for the central flow and one for the power reducer from the
     * synoptic state derived by StatusDataSetHelper. Each is started only when it differs from the
     * one last shown, so repeated updates in the same state do not restart the frames. A null
     * state, or one outside the listed cases, returns before either view is touched.
     */
    private void updateFlowAnimation(DataSet dataSet) {

        SynopticState synopticState = StatusDataSetHelper.getSynopticState(dataSet);

        if (synopticState == null) {
            return;
        }

        // Scales the maximum load by a reading in units of 1/10000: a maximum of 3000 with a
        // reading of 5000 gives 1500. Only whether the result is above zero is used below.
        float power = dataSet.getInt("power_reducer_max_load") * (dataSet.getInt("power_reducer_current_power") / 10000f);

        int prAnimation = R.drawable.synoptic_d_anim_pr_l_b_frames;

        // With power above zero, the power reducer animation follows the state, and the two
        // production-consumption states keep the b frames set above. With no power, the c frames
        // are used whatever the state.
        if (power > 0) {
            switch (synopticState) {
                case PRODUCTION_CONSUMPTION_WITHDRAWAL:
                    prAnimation = R.drawable.synoptic_d_anim_pr_l_a_frames;
                    break;

                case PRODUCTION_CONSUMPTION:
                case PRODUCTION_CONSUMPTION_INTAKE:
                    break;
                case CONSUMPTION_WITHDRAWAL:
                    prAnimation = R.drawable.synoptic_d_anim_pr_l_e_frames;
                    break;
                case PRODUCTION_INTAKE:
                case IDLE:
                case ERROR:
                default:
                    prAnimation = R.drawable.synoptic_d_anim_pr_l_c_frames;
                    break;
            }
        } else {
            prAnimation = R.drawable.synoptic_d_anim_pr_l_c_frames;
        }

        int animation;

        switch (synopticState) {
            case PRODUCTION_CONSUMPTION_INTAKE:
                animation = R.drawable.synoptic_d_anim_b_frames;
                break;

            case PRODUCTION_CONSUMPTION_WITHDRAWAL:
                animation = R.drawable.synoptic_d_anim_a_frames;
                break;

            case PRODUCTION_CONSUMPTION:
                animation = R.drawable.synoptic_d_anim_d_frames;
                break;

            case PRODUCTION_INTAKE:
                animation = R.drawable.synoptic_d_anim_c_frames;
                break;

            case CONSUMPTION_WITHDRAWAL:
                animation = R.drawable.synoptic_d_anim_e_frames;
                break;

            case IDLE:
                animation = R.drawable.synoptic_d_anim_f_frames;
                break;

            case ERROR:
                animation = R.drawable.synoptic_d_anim_g_frames;
                break;

            default:
                return;
        }

        // Shows the new central animation only if it isn't the last one displayed
        if (lastCentralFlowAnimation != animation) {
            // The background is cleared before the new resource is set. The getBackground result
            // is cast to AnimationDrawable, so each resource listed above must inflate to one.
            this.ivFlow.setBackgroundResource(0);
            this.ivFlow.setBackgroundResource(animation);
            ((AnimationDrawable) this.ivFlow.getBackground()).start();
            lastCentralFlowAnimation = animation;
        }
        // Same approach is use for the power reducer
        if (dataSet.getBoolean("power_reducer_enabled")
                && Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible()
                && Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible()) {
            if (lastPowerReducerAnimation != prAnimation) {
                ivPRFlow.setBackgroundResource(prAnimation);

                ((AnimationDrawable) ivPRFlow.getBackground()).start();
                lastPowerReducerAnimation = prAnimation;
            }
        }
    }

    /**
     * Updates the information displayed on the widget.
     *
     * @param dataSet the DataSet to show on the widget
     */
    public void update(final DataSet dataSet) {

        // Null is ignored and leaves the current display as it is.
        if (dataSet == null) {
            return;
        }

        // Energy meter
        if (dataSet.contains("generationCapacity")) {
            this.production.setMax(dataSet.getFloat("generationCapacity"));
            this.production.setMin(0);
        }
        if (dataSet.contains("generationCapacity") && dataSet.contains("exchangePower")) {
            this.grid.setMax(Math.max(dataSet.getFloat("generationCapacity"), dataSet.getFloat("exchangePower")));
            this.grid.setMin(0);
        }
        if (dataSet.contains("generationCapacity") && dataSet.contains("exchangePower")) {
            this.consumption.setMax(dataSet.getFloat("generationCapacity") + dataSet.getFloat("exchangePower"));
            this.consumption.setMin(0);
        }

        // Power reducer
        this.prVisible = dataSet.getBoolean("power_reducer_enabled") &&
                Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible() &&
                Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible();
        if (this.prVisible) {

            this.powerReducer.setVisibility(View.VISIBLE);
            this.powerReducer.update(dataSet);

            this.ivPRFlow.setVisibility(VISIBLE);

            this.prFlowContainer.setVisibility(View.VISIBLE);

            String description = Elios4youApplication.getInstance().getLocalSettings().getPowerReducerDescription();
            if (description == null) {
                description = this.getContext().getString(R.string.activity_monitor_consumption_details_power_reducer);
            }
            this.powerReducer.setText(description);

            String iconName = Elios4youApplication.getInstance().getLocalSettings().getPowerReducerIcon();
            // The icon is looked up by name among raw resources; getIdentifier returns 0 when no
            // resource with that name exists.
            int resourceId = this.getResources().getIdentifier("rc_item_" + iconName, "raw", this.getContext().getPackageName());
            this.powerReducer.setIconSvgResource(resourceId);
        } else {
            // Hides power reducer item
            this.powerReducer.setVisibility(View.GONE);
            this.ivPRFlow.setVisibility(INVISIBLE);

            this.prFlowContainer.setVisibility(View.GONE);

        }

        // Updates the central flow arrow animation
        this.updateFlowAnimation(dataSet);

        // The production meter accepts user changes only in demo mode, which matches the check in
        // the listener set in initialize.
        this.production.setValueSettable(dataSet.getBoolean("demo_mode"));

        this.grid.setValue(StatusDataSetHelper.getExchangedPower(dataSet));
        if (StatusDataSetHelper.isWithdrawing(dataSet)) {
            this.grid.getGauge().setColor(this.getResources().getColor(R.color.theme_red));
        } else {
            this.grid.getGauge().setColor(this.getResources().getColor(R.color.theme_green));
        }


        float production = 0f;
        float consumption = 0f;

        this.production.setValue(dataSet.getFloat("producedPower"));

        // With the power reducer shown, its own consumption is subtracted from both values. With
        // consumed 2.0, power reducer 0.5, withdrawn 0.3 and produced 1.2, the two values are 1.2
        // and 0.3. Without the power reducer they are 1.7 and 0.8.
        if (this.prVisible) {

            production = dataSet.getFloat("consumedPower")
                    - dataSet.getFloat("consumedPowerByPowerReducer")
                    - dataSet.getFloat("withdrawnPower");

            consumption = dataSet.getFloat("consumedPower")
                    - dataSet.getFloat("consumedPowerByPowerReducer")
                    - dataSet.getFloat("producedPower");
        } else {

            production = dataSet.getFloat("consumedPower")
                    - dataSet.getFloat("withdrawnPower");

            consumption = dataSet.getFloat("consumedPower")
                    - dataSet.getFloat("producedPower");
        }

        // Shoud stay between min and max value
        if (production < this.consumption.getMin()) {
            production = this.consumption.getMin();
        } else if (production > this.consumption.getMax()) {
            production = this.consumption.getMax();
        }

        if (consumption < this.consumption.getMin()) {
            consumption = this.consumption.getMin();
        } else if (consumption > this.consumption.getMax()) {
            consumption = this.consumption.getMax();
        }

        this.consumption.setValues(production, consumption);

        this.grid.setValidValue(dataSet.isValid());
        this.production.setValidValue(dataSet.isValid());
        this.consumption.setValidValue(dataSet.isValid());
        this.powerReducer.setValidValue(dataSet.isValid());

        // Signal icons are refreshed last, after the values and the validity flags.
        this.updateEnergyMeterItems(dataSet);
    }

    /**
     * Maps the RedCap signal quality for a connection flag and RSSI to one of four signal images.
     * A quality outside these four cases leaves the current image unchanged.
     */
    public static void setMeterSignal(EnergyMeterElement em, boolean connected, int rssi) {
        switch (RedCap.getSignalQuality(connected, rssi)) {
            case HIGH:
                em.setSignalImage(R.raw.signal_high);
                break;
            case MEDIUM:
                em.setSignalImage(R.raw.signal_medium);
                break;
            case LOW:
                em.setSignalImage(R.raw.signal_low);
                break;
            case NOT_CONNECTED:
                em.setSignalImage(R.raw.signal_not_connected);
                break;
        }
    }

    /**
     * Hides the signal icon on all three meters, then reads two meter slots, taz_1 and taz_2. Each
     * slot's type string S, C or P picks the grid, consumption or production meter for that slot's
     * online flag and RSSI. A null, empty or other type leaves the slot unused, and if both slots
     * name the same meter, the second slot's image is set last. An exception is printed and ends
     * the parsing, so a failure in the first slot also skips the second.
     */
    private void updateEnergyMeterItems(DataSet dataSet) {

        try {
            // Hides all the signal indicators
            this.production.setSignalImageVisible(false);
            this.grid.setSignalImageVisible(false);
            this.consumption.setSignalImageVisible(false);

            // Parses the meter nodes
            String tazType;

            tazType = dataSet.getString("taz_1_type");
            if (tazType != null && !tazType.isEmpty()) {
                switch (tazType) {
                    case "S":
                        setMeterSignal(this.grid, dataSet.getBoolean("taz_1_online"), dataSet.getInt("taz_1_rssi"));
                        break;
                    case "C":
                        setMeterSignal(this.consumption, dataSet.getBoolean("taz_1_online"), dataSet.getInt("taz_1_rssi"));
                        break;
                    case "P":
                        setMeterSignal(this.production, dataSet.getBoolean("taz_1_online"), dataSet.getInt("taz_1_rssi"));
                        break;
                }
            }

            tazType = dataSet.getString("taz_2_type");
            if (tazType != null && !tazType.isEmpty()) {
                switch (tazType) {
                    case "S":
                        setMeterSignal(this.grid, dataSet.getBoolean("taz_2_online"), dataSet.getInt("taz_2_rssi"));
                        break;
                    case "C":
                        setMeterSignal(this.consumption, dataSet.getBoolean("taz_2_online"), dataSet.getInt("taz_2_rssi"));
                        break;
                    case "P":
                        setMeterSignal(this.production, dataSet.getBoolean("taz_2_online"), dataSet.getInt("taz_2_rssi"));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs one power reducer menu choice. onPreExecute shows a progress dialog held in a widget
     * field; doInBackground sends a boost command or prepares an Intent; onPostExecute closes the
     * dialog and either offers a retry or starts the Intent. Codes 1, 5 and any other value do
     * nothing and report success.
     */
    private class HandlePowerReducerContextMenuAction extends AsyncTask<Integer, Void, Boolean> {

        private Context context = null;
        /**
         * Kept so that the retry button can replay the same choice.
         */
        private int action; // described the action request by the user
        private Intent intent = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Initializes variables needed to handle actions
            this.context = Synoptic.this.getContext();

            // Dismiss the actions performable dialog
            Synoptic.this.powerReducerDialogHelper.dismiss();

            // Shows the user that the requested action is being handled
            Synoptic.this.progressDialog = ProgressDialog.show(Synoptic.this.getContext(),
                    Synoptic.this.getContext().getText(R.string.activity_dialog_generic_title),
                    Synoptic.this.getContext().getText(R.string.activity_dialog_message_wait), true);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result = true;
            try {
                this.action = params[0];

                switch (action) {
                    // Boost off
                    case 0: {
                        // In demo mode no command is sent and the task reports success, the same
                        // as for the boost-on choice.
                        if (dataSet.getBoolean("demo_mode")) {
                            break;
                        }
                        DeviceManager.getRemoteDevice().getCommandHelper().setPowerReducerBoostRaw(65535, 0);
                        break;
                    }

                    // Boost
                    case 2: {
                        this.intent = new Intent(this.context, ActivityPowerReducerBoost.class);
                        break;
                    }

                    // Boost on
                    case 3: {
                        if (dataSet.getBoolean("demo_mode")) {
                            break;
                        }
                        DeviceManager.getRemoteDevice().getCommandHelper().setPowerReducerBoostRaw(1, 0);
                        break;
                    }

                    // Weekly scheduling
                    case 4: {
                        this.intent = new Intent(this.context, ActivityPowerReducerWeeklyScheduler.class);
                        break;
                    }
                    // Power reducer configuration
                    case 6: {
                        this.intent = new Intent(this.context, ActivityPowerReducerConfiguration.class);
                        break;
                    }

                    // Power reducer icon change
                    case 7: {
                        this.intent = new Intent(this.context, ActivityItemIcon.class);
                        this.intent.putExtra("item", "power_reducer");

                        break;
                    }
                }
            } catch (ConnectException ce) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // progressDialog is a widget field, so this closes the dialog opened by the most
            // recent onPreExecute.
            Synoptic.this.progressDialog.cancel();

            if (result == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Synoptic.this.getContext());
                builder.setCancelable(false);
                builder.setMessage(Synoptic.this.getContext().getText(R.string.activity_writing_failed_retry));
                builder.setPositiveButton(Synoptic.this.getContext().getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes starts a new task with the same action code, because an AsyncTask
                        // instance can run only once.
                        new HandlePowerReducerContextMenuAction().execute(HandlePowerReducerContextMenuAction.this.action);
                    }

                });
                builder.setNegativeButton(Synoptic.this.getContext().getText(R.string.activity_dialog_no), null);
                builder.show();
            } else {
                // Intents are started only after a successful run; choices that send a command
                // leave intent null.
                if (this.intent != null) {
                    Synoptic.this.getContext()
                            .startActivity(this.intent);

                }
            }
        }

    }

    public DataSet getDataSet() {
        return dataSet;
    }

    /**
     * The stored set is what the demo-mode listener and the power reducer task read. Storing it
     * does not redraw the widget; update has to be called for that.
     */
    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }


    /**
     * The meter getters return null until onFinishInflate has resolved the child views.
     */
    public EnergyMeterElement getProduction() {
        return this.production;
    }

    public EnergyMeterElement getConsumption() {
        return this.consumption;
    }

    public EnergyMeterElement getGrid() {
        return grid;
    }
}
