/*
 * Renders a live energy-flow diagram that joins grid, battery, PV, house and power-reducer blocks
 * with animated arrows, gauges and power readouts taken from a DataSet. onFinishInflate binds the
 * child views and attaches touch handlers. onMeasure rescales the top row whenever the width
 * changes. update() picks a demo or live helper, derives the display state from it and writes that
 * state to the views, touching a view only when its text or visibility actually differs. In demo
 * mode, touches on the blocks adjust the demo helper and redraw from the DataSet given to
 * setDataSet; outside demo mode, a battery tap can open a popup whose buttons send command values
 * on a background task.
 */
package it.resis.elios4you.widgets.synoptic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.PopUpDialogHelper;
import it.resis.elios4you.activities.monitor.AppliancesBarHelperEvolution;
import it.resis.elios4you.activities.redcap.BatteryPopUpDialogHelper;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.StatusDataSetHelper;
import it.resis.elios4you.framework.widget.HorizontalLongFlowArrow;
import it.resis.elios4you.framework.widget.SvgImageView;
import it.resis.elios4you.framework.widget.VerticalFlowArrow;
import it.resis.elios4you.framework.widget.VerticalFlowArrowColorInverted;
import it.resis.elios4you.framework.widget.VerticalLongFlowArrow;
import it.resis.elios4you.framework.widget.WideFlowArrow;
import it.resis.elios4you.framework.widget.charting.AnimatedFlowArrow.FlowColor;
import it.resis.elios4you.widgets.energy.EnergyLevelGauge;

import java.util.Locale;

/**
 * Compound view that draws the grid, battery, PV, house and power reducer blocks joined by flow
 * arrows. Every top-row size is a fraction of the measured width, with TOP_W as the reference
 * width. dataHelper exists only after the first update() call; until then the touch handlers act as
 * outside demo mode.
 */
public class SynopticEvolution extends RelativeLayout {
    public static final String TAG = "Synoptic";

    /** The Constant VERTICAL_ARROW_W. */
    public static final float VERTICAL_ARROW_W = 73;

    /** The Constant VERTICAL_ARROW_H. */
    public static final float VERTICAL_ARROW_H = 83;

    /** The Constant VERTICAL_ARROW_RATIO. */
    public static final float VERTICAL_ARROW_RATIO = VERTICAL_ARROW_W / VERTICAL_ARROW_H;

    /**
     * Width-to-height ratio for the vertical long arrows, whose height is copied from the PV
     * arrow. For example, a height of 100 px gives a width of (int) 87.95 = 87 px.
     */
    public static final float VERTICAL_LONG_ARROW_RATIO = 0.8795181f;

    /**
     * Wide arrow reference size in the same design units as TOP_W. The ratio is about 3.494, so at
     * a measured width of 847 px the arrow becomes 290 x (int)(290 / 3.494) = 83 px.
     */
    public static final float WIDE_ARROW_W = 290;
    public static final float WIDE_ARROW_H = 83;
    public static final float WIDE_ARROW_RATIO = WIDE_ARROW_W / WIDE_ARROW_H;

    private static final float TOP_H = 367;
    /**
     * Reference width that every top-row size is scaled against: each size becomes widthSize *
     * (size / TOP_W). At 1694 px every element is therefore twice its design size.
     */
    private static final float TOP_W = 847;
    /**
     * Each of the four top containers gets 182/847, about 21.5%, of the measured width.
     */
    private static final float TOP_W_ITEM = 182;
    /**
     * Outer left and right margins of the top row, about 2.4% of the width each.
     */
    private static final float TOP_W_MARGIN = 20;

    /**
     * Icons are square, so only this one dimension is scaled and then copied to the height.
     */
    private static final float ICON_SIZE = 82;

    private static final float METER_W = 120;
    private static final float METER_H = 24;
    /**
     * A ratio of 5 makes a meter's height one fifth of its width: at width 847, 120 x 24 px.
     */
    private static final float METER_RATIO = METER_W / METER_H;

    /**
     * The blue points are square, like the icons.
     */
    private static final float BLUE_POINT_SIZE = 35;
    /**
     * Scaled against VERTICAL_ARROW_H rather than TOP_W, so it follows the battery arrow height: a
     * 83 px arrow gives a 56 px margin.
     */
    private static final float BLUE_POINT_MARGIN = 56;

    /**
     * Width of the spacers beside the wide arrows, scaled by TOP_W like the other top-row sizes.
     */
    private static final float HORIZONTAL_ARROW_MARGIN = 98;

    /**
     * Chosen by initializeHelper on each update(). The touch handlers cast it to
     * SynopticEvoHelperDemo only after isDemoMode() has returned true.
     */
    private SynopticEvoHelperInterface dataHelper;
    /**
     * Set only through setDataSet and passed to update() by the demo touch handlers; update()
     * itself never stores its argument here.
     */
    private DataSet dataSet;
    protected WideFlowArrow flowLeft;
    protected WideFlowArrow flowPV;
    protected VerticalLongFlowArrow flowToConsumption;
    protected HorizontalLongFlowArrow flowToPR;
    protected VerticalLongFlowArrow flowToHouse;
    protected VerticalFlowArrowColorInverted flowBattery;
    protected View topLeftMargin;
    protected View topRightMargin;
    protected RelativeLayout gridContainer;
    protected RelativeLayout batteryContainer;
    protected RelativeLayout sunContainer;
    protected RelativeLayout houseContainer;
    protected RelativeLayout prContainer;
    protected SvgImageView iconGrid;
    protected SvgImageView iconBattery;
    protected SvgImageView iconSun;
    protected SvgImageView iconHouse;
    protected SvgImageView iconPR;
    protected EnergyLevelGauge gridMeter;
    protected EnergyLevelGauge batteryMeter;
    protected EnergyLevelGauge sunMeter;
    protected EnergyLevelGauge houseMeter;
    protected EnergyLevelGauge prMeter;
    protected SvgImageView bluePoint, bluePointConsumption;
    protected SvgImageView imageHouseSignal, imageSunSignal, imageBatterySignal, imageGridSignal;
    protected View bluePointMargin;
    protected TextView houseValue;
    protected TextView sunValue;
    protected TextView prValue;
    protected TextView batteryValue;
    protected TextView gridValue;
    protected TextView textViewSuggestion;
    protected View topLeftFlowMargin;
    protected View topRightFlowMargin;
    private SvgImageView batteryPlus, batteryMinus;
    private SvgImageView sunPlus, sunMinus;
    private SvgImageView housePlus, houseMinus;
    private BatteryPopUpDialogHelper batteryPopUpDialogHelper;
    /**
     * Read from local settings on the first non-demo battery touch, then cached for later touches.
     */
    private String vendorId = null;
    AppliancesBarHelperEvolution appliancesBarHelper;
    protected SvgImageView ivAlarm1, ivAlarm2, ivAlarmProduction, ivAlarmWithdrawal, ivAlarmComm;
    private SvgImageView ivRelay;
    private TextView tvRelay;
    /**
     * ivPlugs, tvPlugs and items are filled in the same order, so index i in each array refers to
     * the same plug slot.
     */
    private SvgImageView[] ivPlugs;
    private TextView[] tvPlugs;
    private ViewGroup itemRelay;
    private ViewGroup[] items;
    /**
     * Width the top row was last sized for. It starts at 0 so the first non-zero width triggers a
     * full resize.
     */
    private int oldWidthSize = 0;
    /**
     * Resolved once at construction and compared with the current PR text, so the text is not set
     * again when it is already showing.
     */
    private final String offText = getResources().getString(R.string.power_reducer_state_off);


    /**
     * Inflates the layout with the parent's context and layout params without attaching it, so the
     * caller must add the returned view itself. The cast requires the layout's root to be this
     * class.
     */
    public static SynopticEvolution inflate(ViewGroup parent) {
        SynopticEvolution synopticEvolution = (SynopticEvolution) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_synoptic_evolution, parent, false);
        return synopticEvolution;
    }

    public SynopticEvolution(Context context) {
        this(context, null);
    }

    public SynopticEvolution(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout with this view as root (attach true), so the layout's views become
     * children of this RelativeLayout.
     */
    public SynopticEvolution(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_synoptic_evolution, this, true);
    }

    @Override
    public void onFinishInflate() {
        // Every later method assumes these lookups found their views, so the ids below must exist
        // in the layout.
        super.onFinishInflate();

        this.textViewSuggestion = (TextView) findViewById(R.id.tvHint);
        this.ivAlarm1 = findViewById(R.id.ivBarAlarm1);
        this.ivAlarm2 = findViewById(R.id.ivBarAlarm2);
        this.ivAlarmProduction = findViewById(R.id.ivBarAlarmProduction);
        this.ivAlarmWithdrawal = findViewById(R.id.ivBarAlarmWithdrawal);
        this.ivAlarmComm = findViewById(R.id.ivAlarmComm);
        this.itemRelay = findViewById(R.id.itemRelay);
        this.ivRelay = findViewById(R.id.cdRelay);
        this.tvRelay = findViewById(R.id.tvRelay);
        // Four plug slots; the same index is used across the items, ivPlugs and tvPlugs arrays.
        this.items = new ViewGroup[4];
        this.items[0] = findViewById(R.id.itemPlug1);
        this.items[1] = findViewById(R.id.itemPlug2);
        this.items[2] = findViewById(R.id.itemPlug3);
        this.items[3] = findViewById(R.id.itemPlug4);

        this.ivPlugs = new SvgImageView[4];
        this.ivPlugs[0] = findViewById(R.id.cdPlug1);
        this.ivPlugs[1] = findViewById(R.id.cdPlug2);
        this.ivPlugs[2] = findViewById(R.id.cdPlug3);
        this.ivPlugs[3] = findViewById(R.id.cdPlug4);

        this.tvPlugs = new TextView[4];
        this.tvPlugs[0] = findViewById(R.id.tvPlug1);
        this.tvPlugs[1] = findViewById(R.id.tvPlug2);
        this.tvPlugs[2] = findViewById(R.id.tvPlug3);
        this.tvPlugs[3] = findViewById(R.id.tvPlug4);

        this.topLeftMargin = findViewById(R.id.topLeftMargin);
        this.topRightMargin = findViewById(R.id.topRightMargin);
        this.gridContainer = (RelativeLayout) findViewById(R.id.gridContainer);
        this.batteryContainer = findViewById(R.id.batteryContainer);
        this.sunContainer = findViewById(R.id.sunContainer);
        this.houseContainer = findViewById(R.id.houseContainer);
        this.prContainer = findViewById(R.id.prContainer);
        // In demo mode, a press (ACTION_DOWN) cycles the demo power-reducer mode and redraws at
        // once, without waiting for the finger to lift.
        this.prContainer.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // dataHelper is null until the first update(), so a touch arriving earlier does
                // nothing.
                if (dataHelper != null && dataHelper.isDemoMode()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((SynopticEvoHelperDemo) dataHelper).rollPowerReducerMode();
                        update(dataSet);
                    }
                }

                // Returning true consumes the whole gesture, so touches outside demo mode are
                // swallowed here too.
                return true;
            }
        });
        this.topLeftFlowMargin = findViewById(R.id.topLeftFlowMargin);
        this.topRightFlowMargin = findViewById(R.id.topRightFlowMargin);
        this.flowLeft = (WideFlowArrow) findViewById(R.id.flowLeft);
        // Initial colors only; update() overrides arrow colors and types for most of these arrows
        // on every call.
        this.flowLeft.setFlowColor(FlowColor.RED);
        this.flowPV = (WideFlowArrow) findViewById(R.id.flowRight);
        // The PV arrow always points DOWN_LEFT; update() only changes its visibility.
        this.flowPV.setArrowType(WideFlowArrow.ArrowType.DOWN_LEFT);
        this.flowPV.setFlowColor(FlowColor.GREEN);
        this.flowBattery = (VerticalFlowArrowColorInverted) findViewById(R.id.flowCenter);
        this.flowBattery.setArrowType(VerticalFlowArrowColorInverted.ArrowType.UP);
        this.flowBattery.setFlowColor(FlowColor.GREEN);
        this.flowToHouse = findViewById(R.id.flowToHouse);
        this.flowToHouse.setArrowType(VerticalFlowArrow.ArrowType.DOWN);
        this.flowToHouse.setFlowColor(FlowColor.GREEN);
        this.flowToPR = findViewById(R.id.flowToPR);
        this.flowToPR.setArrowType(HorizontalLongFlowArrow.ArrowType.RIGHT);
        this.flowToPR.setFlowColor(FlowColor.GREEN);
        this.flowToConsumption = findViewById(R.id.flowToConsumption);
        this.flowToConsumption.setArrowType(VerticalFlowArrow.ArrowType.DOWN);
        this.flowToConsumption.setFlowColor(FlowColor.GREEN);
        // Hidden until update() decides from the overall consumed power whether it should show.
        this.flowToConsumption.setVisibility(View.INVISIBLE);
        this.iconGrid = (SvgImageView) findViewById(R.id.iconGrid);
        this.iconBattery = (SvgImageView) findViewById(R.id.iconBattery);
        this.iconSun = (SvgImageView) findViewById(R.id.iconSun);
        this.iconHouse = (SvgImageView) findViewById(R.id.iconHouse);
        this.iconPR = (SvgImageView) findViewById(R.id.iconPR);

        this.batteryPlus = (SvgImageView) findViewById(R.id.batteryPlus);
        this.batteryMinus = (SvgImageView) findViewById(R.id.batteryMinus);
        this.sunPlus = (SvgImageView) findViewById(R.id.sunPlus);
        this.sunMinus = (SvgImageView) findViewById(R.id.sunMinus);
        this.housePlus = (SvgImageView) findViewById(R.id.housePlus);
        this.houseMinus = (SvgImageView) findViewById(R.id.houseMinus);

        // Created once per view. Each dialog button id maps to a fixed command value that
        // sendCommand sends on a background task.
        batteryPopUpDialogHelper = new BatteryPopUpDialogHelper();
        batteryPopUpDialogHelper.setOnDialogClickListener(new PopUpDialogHelper.OnDialogClickListener() {
            @Override
            public void OnDialogClick(int clickId) {
                // Any click id not listed here sends nothing.
                switch (clickId) {
                    case BatteryPopUpDialogHelper.ALARM_RESET:
                        sendCommand("32769");
                        break;
                    case BatteryPopUpDialogHelper.SWITCH_ON:
                        sendCommand("16386");
                        break;
                    case BatteryPopUpDialogHelper.SWITCH_OFF:
                        sendCommand("8196");
                        break;
                    case BatteryPopUpDialogHelper.FORCE_BATTERY_RECHARGE:
                        sendCommand("4104");
                        break;
                    case BatteryPopUpDialogHelper.CANCEL_BATTERY_RECHARGE:
                        sendCommand("2064");
                        break;
                }
            }
        });

        // In demo mode, a tap adjusts the demo battery level. Outside demo mode, it may open the
        // battery info popup.
        this.batteryContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (dataHelper != null && dataHelper.isDemoMode()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Left half decreases, right half increases; the midpoint counts as left.
                        // On a 200 px wide view, x = 100 decreases.
                        if (event.getX() <= view.getWidth() / 2f) {
                            ((SynopticEvoHelperDemo) dataHelper).decreaseBatteryChargeLevel();
                        } else {
                            ((SynopticEvoHelperDemo) dataHelper).increaseBatteryChargeLevel();
                        }

                        // Redraws from the stored dataSet so the changed demo value shows at once.
                        update(dataSet);
                    }
                } else {
                    // Looked up lazily and cached, so a change to the setting after the first
                    // touch is not picked up.
                    if (vendorId == null) {
                        vendorId = Elios4youApplication.getInstance().getLocalSettings().getHardwareVendorId();
                    }

                    // The popup opens only for vendor id "0C" and only on finger lift. The view's
                    // context must be an Activity for this cast to succeed.
                    if (vendorId.equals("0C") && event.getAction() == MotionEvent.ACTION_UP) {
                        batteryPopUpDialogHelper.show((Activity) getContext(), R.layout.dialog_battery_info);
                    }
                }


                return true;
            }
        });

        this.sunContainer.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The demo check and ACTION_UP are combined here, so this handler has no branch
                // for non-demo mode; it still consumes the event.
                if (dataHelper != null && dataHelper.isDemoMode() && event.getAction() == MotionEvent.ACTION_UP) {
                    // Same half-width split as the battery block: left lowers the generated power,
                    // right raises it.
                    if (event.getX() <= view.getWidth() / 2f) {
                        ((SynopticEvoHelperDemo) dataHelper).decreaseGeneratedPowerPV();
                    } else {
                        ((SynopticEvoHelperDemo) dataHelper).increaseGeneratedPowerPV();
                    }

                    update(dataSet);
                }

                return true;
            }

        });
        this.houseContainer.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The house block follows the same pattern, adjusting the demo house consumption.
                if (dataHelper != null && dataHelper.isDemoMode() && event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() <= view.getWidth() / 2f) {
                        ((SynopticEvoHelperDemo) dataHelper).decreaseHousePower();
                    } else {
                        ((SynopticEvoHelperDemo) dataHelper).increaseHousePower();
                    }

                    update(dataSet);
                }

                return true;
            }

        });

        this.gridValue = (TextView) findViewById(R.id.gridValue);
        this.batteryValue = (TextView) findViewById(R.id.batteryValue);
        this.sunValue = (TextView) findViewById(R.id.sunValue);
        this.houseValue = (TextView) findViewById(R.id.houseValue);
        this.prValue = (TextView) findViewById(R.id.prValue);

        this.bluePoint = findViewById(R.id.bluePoint);
        this.bluePointMargin = findViewById(R.id.bluePointMargin);
        this.bluePointConsumption = findViewById(R.id.bluePointConsumption);

        this.gridMeter = (EnergyLevelGauge) findViewById(R.id.gridMeter);
        this.batteryMeter = (EnergyLevelGauge) findViewById(R.id.batteryMeter);
        this.sunMeter = (EnergyLevelGauge) findViewById(R.id.sunMeter);
        this.houseMeter = (EnergyLevelGauge) findViewById(R.id.houseMeter);
        // DOUBLE type lets the house gauge take two stacked values, which update() supplies as
        // {green, red}.
        this.houseMeter.setType(EnergyLevelGauge.GaugeType.DOUBLE);
        this.prMeter = (EnergyLevelGauge) findViewById(R.id.prMeter);
        // Built with this view so it can look up the appliance bar's children; it is refreshed
        // from update().
        this.appliancesBarHelper = new AppliancesBarHelperEvolution(this);

        this.imageHouseSignal = findViewById(R.id.imageHouseSignal);
        this.imageSunSignal = findViewById(R.id.imageSunSignal);
        this.imageBatterySignal = findViewById(R.id.imageBatterySignal);
        this.imageGridSignal = findViewById(R.id.imageGridSignal);
    }

    /**
     * Runs on every measure pass but returns early when the width is unchanged, so the children's
     * layout params are rewritten only when the width really changes. The height spec is not used.
     */
    private void onMeasureTop(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        if (oldWidthSize == widthSize)
            return;

        oldWidthSize = widthSize;

        // For example, at 1080 px the margin is 1080 * 20 / 847 = 25.5 and is truncated to 25 when
        // applied.
        float topMarginW = widthSize * (TOP_W_MARGIN / TOP_W);

        // top left flow margin
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) this.topLeftFlowMargin.getLayoutParams();
        // 98/847 of the width; at 1080 px, 124 px.
        llp.width = (int) (widthSize * (HORIZONTAL_ARROW_MARGIN / TOP_W));
        this.topLeftFlowMargin.setLayoutParams(llp);

        // top right flow margin
        llp = (RelativeLayout.LayoutParams) this.topRightFlowMargin.getLayoutParams();
        llp.width = (int) (widthSize * (HORIZONTAL_ARROW_MARGIN / TOP_W));
        this.topRightFlowMargin.setLayoutParams(llp);

        // flowLeft
        llp = (RelativeLayout.LayoutParams) this.flowLeft.getLayoutParams();
        // At 1080 px the width is (int) 369.8 = 369 and the height is (int)(369 / 3.494) = 105.
        llp.width = (int) (widthSize * (WIDE_ARROW_W / TOP_W));
        llp.height = (int) (llp.width / WIDE_ARROW_RATIO);
        this.flowLeft.setLayoutParams(llp);

        // flowRight
        llp = (RelativeLayout.LayoutParams) this.flowPV.getLayoutParams();
        llp.width = (int) (widthSize * (WIDE_ARROW_W / TOP_W));
        llp.height = (int) (llp.width / WIDE_ARROW_RATIO);
        this.flowPV.setLayoutParams(llp);

        // flowBattery
        llp = (RelativeLayout.LayoutParams) this.flowBattery.getLayoutParams();
        // Copies the PV arrow's height as just set, so this step must stay after the flowPV block.
        // At 1080 px the result is 105 x 92.
        llp.height = this.flowPV.getLayoutParams().height;
        llp.width = (int) (llp.height * VERTICAL_LONG_ARROW_RATIO);
        this.flowBattery.setLayoutParams(llp);

        // flowToHouse
        llp = (RelativeLayout.LayoutParams) this.flowToHouse.getLayoutParams();
        llp.height = this.flowPV.getLayoutParams().height;
        llp.width = (int) (llp.height * VERTICAL_LONG_ARROW_RATIO);
        this.flowToHouse.setLayoutParams(llp);

        // flowToPR
        llp = (RelativeLayout.LayoutParams) this.flowToPR.getLayoutParams();
        // Swaps flowToHouse's width and height, turning the vertical size into a horizontal arrow;
        // this depends on flowToHouse being sized first.
        llp.width = this.flowToHouse.getLayoutParams().height;
        llp.height = this.flowToHouse.getLayoutParams().width;
        this.flowToPR.setLayoutParams(llp);

        // flowToConsumption
        llp = (RelativeLayout.LayoutParams) this.flowToConsumption.getLayoutParams();
        llp.height = this.flowPV.getLayoutParams().height;
        llp.width = (int) (llp.height * VERTICAL_LONG_ARROW_RATIO);
        this.flowToConsumption.setLayoutParams(llp);

        // top left margin
        llp = (RelativeLayout.LayoutParams) this.topLeftMargin.getLayoutParams();
        llp.width = (int) topMarginW;
        this.topLeftMargin.setLayoutParams(llp);

        // top right margin
        llp = (RelativeLayout.LayoutParams) this.topRightMargin.getLayoutParams();
        llp.width = (int) topMarginW;
        this.topRightMargin.setLayoutParams(llp);

        // grid top container
        llp = (RelativeLayout.LayoutParams) this.gridContainer.getLayoutParams();
        // All four top containers share the same width: 214 px at 1080.
        llp.width = (int) (widthSize * (TOP_W_ITEM / TOP_W));
        this.gridContainer.setLayoutParams(llp);

        // battery top container
        llp = (RelativeLayout.LayoutParams) this.batteryContainer.getLayoutParams();
        llp.width = (int) (widthSize * (TOP_W_ITEM / TOP_W));
        this.batteryContainer.setLayoutParams(llp);

        // pv top container
        llp = (RelativeLayout.LayoutParams) this.sunContainer.getLayoutParams();
        llp.width = (int) (widthSize * (TOP_W_ITEM / TOP_W));
        this.sunContainer.setLayoutParams(llp);

        // home top container
        llp = (RelativeLayout.LayoutParams) this.houseContainer.getLayoutParams();
        llp.width = (int) (widthSize * (TOP_W_ITEM / TOP_W));
        this.houseContainer.setLayoutParams(llp);

        // grid icon
        llp = (RelativeLayout.LayoutParams) this.iconGrid.getLayoutParams();
        // Square icon; at 1080 px, (int) 104.6 = 104 px per side.
        llp.width = (int) (widthSize * (ICON_SIZE / TOP_W));
        llp.height = llp.width;
        this.iconGrid.setLayoutParams(llp);

        // battery icon
        llp = (RelativeLayout.LayoutParams) this.iconBattery.getLayoutParams();
        llp.width = (int) (widthSize * (ICON_SIZE / TOP_W));
        llp.height = llp.width;
        this.iconBattery.setLayoutParams(llp);

        // pv icon
        llp = (RelativeLayout.LayoutParams) this.iconSun.getLayoutParams();
        llp.width = (int) (widthSize * (ICON_SIZE / TOP_W));
        llp.height = llp.width;
        this.iconSun.setLayoutParams(llp);

        // home icon
        llp = (RelativeLayout.LayoutParams) this.iconHouse.getLayoutParams();
        llp.width = (int) (widthSize * (ICON_SIZE / TOP_W));
        llp.height = llp.width;
        this.iconHouse.setLayoutParams(llp);

        // PR icon (pr/relay/plugs)
        llp = (RelativeLayout.LayoutParams) this.iconPR.getLayoutParams();
        llp.width = (int) (widthSize * (ICON_SIZE / TOP_W));
        llp.height = llp.width;
        this.iconPR.setLayoutParams(llp);

        // Plug and relay images copy the PR icon's size, which must therefore be set first, so
        // they line up in the same slot.
        for (int i = 0; i < this.ivPlugs.length; i++) {
            llp = (RelativeLayout.LayoutParams) this.ivPlugs[i].getLayoutParams();
            llp.width = this.iconPR.getLayoutParams().width;
            llp.height = this.iconPR.getLayoutParams().height;
            this.ivPlugs[i].setLayoutParams(llp);
        }
        llp = (RelativeLayout.LayoutParams) this.ivRelay.getLayoutParams();
        llp.width = this.iconPR.getLayoutParams().width;
        llp.height = this.iconPR.getLayoutParams().height;
        this.ivRelay.setLayoutParams(llp);

        //grid meter
        llp = (RelativeLayout.LayoutParams) this.gridMeter.getLayoutParams();
        // At 1080 px the meter is 153 x 30 px.
        llp.width = (int) (widthSize * (METER_W / TOP_W));
        llp.height = (int) (llp.width / METER_RATIO);
        this.gridMeter.setLayoutParams(llp);

        // battery meter
        llp = (RelativeLayout.LayoutParams) this.batteryMeter.getLayoutParams();
        llp.width = (int) (widthSize * (METER_W / TOP_W));
        llp.height = (int) (llp.width / METER_RATIO);
        this.batteryMeter.setLayoutParams(llp);

        // pv meter
        llp = (RelativeLayout.LayoutParams) this.sunMeter.getLayoutParams();
        llp.width = (int) (widthSize * (METER_W / TOP_W));
        llp.height = (int) (llp.width / METER_RATIO);
        this.sunMeter.setLayoutParams(llp);

        // home meter
        llp = (RelativeLayout.LayoutParams) this.houseMeter.getLayoutParams();
        llp.width = (int) (widthSize * (METER_W / TOP_W));
        llp.height = (int) (llp.width / METER_RATIO);
        this.houseMeter.setLayoutParams(llp);

        // power reducer meter
        llp = (RelativeLayout.LayoutParams) this.prMeter.getLayoutParams();
        llp.width = (int) (widthSize * (METER_W / TOP_W));
        llp.height = (int) (llp.width / METER_RATIO);
        this.prMeter.setLayoutParams(llp);

        // blue point
        llp = (RelativeLayout.LayoutParams) this.bluePoint.getLayoutParams();
        // At 1080 px each blue point is (int) 44.6 = 44 px square.
        llp.width = (int) (widthSize * (BLUE_POINT_SIZE / TOP_W));
        llp.height = llp.width;
        this.bluePoint.setLayoutParams(llp);

        llp = (RelativeLayout.LayoutParams) this.bluePointConsumption.getLayoutParams();
        llp.width = (int) (widthSize * (BLUE_POINT_SIZE / TOP_W));
        llp.height = llp.width;
        this.bluePointConsumption.setLayoutParams(llp);

        // blue margin between top point and flow
        llp = (RelativeLayout.LayoutParams) this.bluePointMargin.getLayoutParams();
        // Scales with the battery arrow's height: at 105 px, 105 * 56 / 83 = 70.8, so 70 px.
        llp.height = (int) (this.flowBattery.getLayoutParams().height * (BLUE_POINT_MARGIN / VERTICAL_ARROW_H));
        this.bluePointMargin.setLayoutParams(llp);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout params are adjusted before super.onMeasure, so the children are measured with the
        // new sizes in the same pass.
        onMeasureTop(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Values of 1000 or more are shown in kW with two decimals in the default locale, so the
     * decimal separator may be a comma; 1500 becomes "1.50 kW". Smaller values are truncated to
     * whole watts: 999.9 becomes "999 W" and -250 becomes "-250 W". The text is set only when it
     * differs.
     */
    private static void setPowerValue(TextView textView, float power) {
        String value;
        if (power >= 1000) {
            value = String.format(Locale.getDefault(), "%.2f kW", power / 1000);
        } else {
            value = String.format(Locale.getDefault(), "%d W", (int) power);
        }

        if (!textView.getText().equals(value)) {
            textView.setText(value);
        }
    }

    /**
     * Creates the helper, or swaps it, to match the demo flag. A helper that is already an
     * instance of the needed class is kept, so demo values changed by touches survive later
     * updates.
     */
    private void initializeHelper(boolean demoMode) {
        if (dataHelper == null) {
            if (demoMode) {
                dataHelper = new SynopticEvoHelperDemo();
            } else {
                dataHelper = new SynopticEvoHelper();
            }
        } else {
            if (demoMode && !(dataHelper instanceof SynopticEvoHelperDemo)) {
                dataHelper = new SynopticEvoHelperDemo();
            }
            if (!demoMode && !(dataHelper instanceof SynopticEvoHelper)) {
                dataHelper = new SynopticEvoHelper();
            }
        }
    }

    public void update(DataSet dataSet) {
        // Demo mode needs a non-null dataSet that contains "demo_mode" set to true; anything else
        // selects the live helper.
        initializeHelper(dataSet != null && dataSet.contains("demo_mode") && dataSet.getBoolean("demo_mode"));
        // Every helper getter used below reflects this call, so it must come before any view is
        // updated.
        dataHelper.update(dataSet);

        // The battery popup is refreshed only while it is on screen.
        if (batteryPopUpDialogHelper != null && batteryPopUpDialogHelper.isShowing())
            batteryPopUpDialogHelper.update(dataSet);


        setVisibilityIfChanged(this.ivAlarm1, dataHelper.isAlarm1Active() ? VISIBLE : INVISIBLE);
        setVisibilityIfChanged(this.ivAlarm2, dataHelper.isAlarm2Active() ? VISIBLE : INVISIBLE);
        setVisibilityIfChanged(this.ivAlarmWithdrawal, dataHelper.isBoughtPowerLimitAlarmActive() ? VISIBLE : INVISIBLE);
        setVisibilityIfChanged(this.ivAlarmProduction, dataHelper.isProductionAlarmActive() ? VISIBLE : INVISIBLE);

        // SUN
        if (dataSet.contains("generationCapacity")) {
            // generationCapacity is multiplied by 1000 to give the gauge max, so a value of 3
            // gives 3000. When the key is missing, the previous max is kept.
            this.sunMeter.setMax(dataSet.getFloat("generationCapacity") * 1000);
            this.sunMeter.setMin(0);
        }
        this.sunMeter.setValue(dataHelper.getGeneratedPowerPV());
        setPowerValue(this.sunValue, dataHelper.getGeneratedPowerPV());
        // The PV arrow shows only when generated power is above zero.
        setVisibilityIfChanged(this.flowPV, dataHelper.getGeneratedPowerPV() > 0 ? View.VISIBLE : View.INVISIBLE);

        // BATTERY
        this.batteryMeter.setMax(500);
        this.batteryMeter.setMin(0);
        // The arrow is made visible first and then hidden again only in the IDLE case. The meter
        // range is fixed at 0-500.
        setVisibilityIfChanged(this.flowBattery, View.VISIBLE);
        // CHARGING points the arrow UP and shows the charging power; GENERATING points it DOWN and
        // shows the discharging power; IDLE shows 0 and hides the arrow.
        switch (dataHelper.getBatteryAction()) {
            case CHARGING:
                setVisibilityIfChanged(this.flowBattery, View.VISIBLE);
                this.flowBattery.setArrowType(VerticalFlowArrowColorInverted.ArrowType.UP);
                this.batteryMeter.setValue(dataHelper.getBatteryDischargingPower());
                setPowerValue(this.batteryValue, dataHelper.getBatteryChargingPower());
                break;
            case GENERATING:
                setVisibilityIfChanged(this.flowBattery, View.VISIBLE);
                this.flowBattery.setArrowType(VerticalFlowArrowColorInverted.ArrowType.DOWN);
                this.batteryMeter.setValue(dataHelper.getBatteryChargingPower());
                setPowerValue(this.batteryValue, dataHelper.getBatteryDischargingPower());
                break;
            case IDLE:
                this.batteryMeter.setValue(0);
                setPowerValue(this.batteryValue, 0);
                setVisibilityIfChanged(this.flowBattery, View.INVISIBLE);
                break;
        }
        // The battery meter is hidden whatever the action, so only the icon and the text are seen.
        setVisibilityIfChanged(this.batteryMeter, View.INVISIBLE);

        int resource;
        // Levels 0-3 select the 0/25/50/75% icons. Any other value, including negatives or values
        // above 3, shows the full icon.
        switch (dataHelper.getBatteryChargeLevel()) {
            case 0:
                resource = R.raw.syn_evo_battery_0;
                break;
            case 1:
                resource = R.raw.syn_evo_battery_25;
                break;
            case 2:
                resource = R.raw.syn_evo_battery_50;
                break;
            case 3:
                resource = R.raw.syn_evo_battery_75;
                break;
            default:
                resource = R.raw.syn_evo_battery_100;
                break;
        }
        this.iconBattery.setSvgResource(resource);

        // GRID
        float maxPower = Math.max(dataSet.getFloat("generationCapacity"), dataSet.getFloat("exchangePower")) * 1000;
        // The gauge max is the larger of generationCapacity and exchangePower, times 1000: 3 and 6
        // give 6000.
        this.gridMeter.setMax(maxPower);
        this.gridMeter.setMin(0);

        // BUYING paints the gauge and arrow red and points the arrow DOWN_RIGHT; SELLING uses
        // green and LEFT_UP. IDLE shows 0 and hides the arrow, leaving the gauge color from the
        // last non-idle update.
        switch (dataHelper.getGridAction()) {
            case IDLE:
                setPowerValue(this.gridValue, 0);
                this.gridMeter.setValue(0);
                setVisibilityIfChanged(this.flowLeft, View.INVISIBLE);
                break;
            case BUYING:
                setPowerValue(this.gridValue, dataHelper.getGridBoughtPower());
                this.gridMeter.setValue(dataHelper.getGridBoughtPower());
                this.gridMeter.setColor(getResources().getColor(R.color.theme_red));
                this.flowLeft.setArrowType(WideFlowArrow.ArrowType.DOWN_RIGHT);
                this.flowLeft.setFlowColor(FlowColor.RED);
                setVisibilityIfChanged(this.flowLeft, View.VISIBLE);
                break;
            case SELLING:
                setPowerValue(this.gridValue, dataHelper.getGridSoldPower());
                this.gridMeter.setValue(dataHelper.getGridSoldPower());
                this.gridMeter.setColor(getResources().getColor(R.color.theme_green));
                this.flowLeft.setArrowType(WideFlowArrow.ArrowType.LEFT_UP);
                this.flowLeft.setFlowColor(FlowColor.GREEN);
                setVisibilityIfChanged(this.flowLeft, View.VISIBLE);
        }

        // PR
        if (dataHelper.isPowerReducerVisible()) {
            // AUTO shows the consumed power and OFF shows the localized off text; any other mode
            // leaves the text as it was. The meter and arrow below are updated whatever the mode.
            switch (dataHelper.getPowerReducerMode()) {
                case AUTO:
                    setPowerValue(this.prValue, dataHelper.getConsumedPowerReducer());
                    break;
                case OFF:
                    if (!this.prValue.getText().equals(offText)) {
                        this.prValue.setText(offText);
                    }
                    break;
            }
            setVisibilityIfChanged(this.prContainer, View.VISIBLE);
            this.prMeter.setValue(dataHelper.getConsumedPowerReducer());
            this.prMeter.setMin(0);
            this.prMeter.setMax(dataHelper.getPowerReducerMax());
            this.flowToPR.setFlowColor(FlowColor.GREEN);
            // The reducer arrow shows only while the reducer draws power.
            setVisibilityIfChanged(this.flowToPR, dataHelper.getConsumedPowerReducer() > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            // GONE also frees the container's space in the layout, unlike INVISIBLE.
            setVisibilityIfChanged(this.prContainer, View.GONE);
            setVisibilityIfChanged(this.flowToPR, View.INVISIBLE);
        }

        // HOUSE
        this.houseMeter.setMax(this.sunMeter.getMax() + this.gridMeter.getMax());
        // The house max is the sum of the sun and grid maxima set earlier in this call, so those
        // blocks must run first.
        this.houseMeter.setMin(0);

        // Splits house consumption into green (covered by available green power) and red (the
        // rest). For example, consumed 1500 with 1000 available gives green 1000 and red 500;
        // consumed 800 with 1000 available gives green 800 and red 0. red can only be zero or
        // positive.
        int green = dataHelper.getConsumedPowerHouse();
        int red = 0;
        int availableGreen = dataHelper.getAvailableGreenPowerForHouse();
        if (availableGreen >= green) {
            this.flowToConsumption.setFlowColor(FlowColor.GREEN);
            this.flowToHouse.setFlowColor(FlowColor.GREEN);
        } else {
            red = green - availableGreen;
            green = availableGreen;
        }

        // Both green: green arrows and the house arrow shown. Mixed: REG_GREEN on both. Nothing:
        // the house arrow is hidden. Everything else, including negative consumption, falls into
        // the last branch. In the mixed and last branches, the house arrow keeps its previous
        // visibility.
        if (green > 0 && red == 0) {
            this.flowToConsumption.setFlowColor(FlowColor.GREEN);
            this.flowToHouse.setFlowColor(FlowColor.GREEN);
            setVisibilityIfChanged(this.flowToHouse, View.VISIBLE);
        } else if (green > 0 && red > 0) {
            this.flowToConsumption.setFlowColor(FlowColor.REG_GREEN);
            this.flowToHouse.setFlowColor(FlowColor.REG_GREEN);
        } else if (green == 0 && red == 0) {
            this.flowToHouse.setFlowColor(FlowColor.GREEN);
            setVisibilityIfChanged(this.flowToHouse, View.INVISIBLE);

            if (dataHelper.getConsumedPowerReducer() > 0) {
                this.flowToConsumption.setFlowColor(FlowColor.GREEN);
            }
        } else {
            this.flowToHouse.setFlowColor(FlowColor.RED);
            if (dataHelper.getConsumedPowerReducer() > 0) {
                this.flowToConsumption.setFlowColor(FlowColor.REG_GREEN);
            } else {
                this.flowToConsumption.setFlowColor(FlowColor.RED);
            }
        }

        // power shown for home consumption is >= 0
        int total = green + red;
        // Negative consumption is clamped for display: consumed -200 with 0 available gives green
        // -200 and red 0, so the last color branch applies and the text shows "0 W".
        total = total < 0 ? 0 : total;
        green = green < 0 ? 0 : green;

        // The gauge receives the clamped green and the red computed above, while the text shows
        // their sum.
        this.houseMeter.setValues(new float[]{green, red});
        setPowerValue(this.houseValue, total);

        // DEMO MODE
        setVisibilityIfChanged(this.batteryPlus, dataHelper.isDemoMode() ? View.VISIBLE : View.INVISIBLE);
        setVisibilityIfChanged(this.batteryMinus, dataHelper.isDemoMode() ? View.VISIBLE : View.INVISIBLE);
        setVisibilityIfChanged(this.sunPlus, dataHelper.isDemoMode() ? View.VISIBLE : View.INVISIBLE);
        setVisibilityIfChanged(this.sunMinus, dataHelper.isDemoMode() ? View.VISIBLE : View.INVISIBLE);
        setVisibilityIfChanged(this.housePlus, dataHelper.isDemoMode() ? View.VISIBLE : View.INVISIBLE);
        setVisibilityIfChanged(this.houseMinus, dataHelper.isDemoMode() ? View.VISIBLE : View.INVISIBLE);


        // Refreshes the appliance bar from the same DataSet passed to this call.
        this.appliancesBarHelper.update(dataSet);

        // Show consumption flow arrow
        setVisibilityIfChanged(this.flowToConsumption, dataHelper.getConsumedPowerOverall() > 0 ? View.VISIBLE : View.INVISIBLE);

        // update alarms signals
        dataSet.addProperty("withdrawnAlarm", dataHelper.isBoughtPowerLimitAlarmActive());
        // Writes both alarm flags back into the given DataSet, so update() changes its argument
        // and other holders of that DataSet can read them.
        dataSet.addProperty("alarmNoProduction", dataHelper.isProductionAlarmActive());

        // The communication alarm icon is hidden on every update.
        setVisibilityIfChanged(this.ivAlarmComm, INVISIBLE);

        // updates
        updateEnergyMeterItems(dataSet);


        // update suggestion text
        updateHintText();
    }

    /**
     * Calls setVisibility only when the value differs, avoiding repeated calls on each refresh.
     */
    private static void setVisibilityIfChanged(View v, int visibility) {
        if (v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Always returns null.
     */
    public Object getProduction() {
        return null;
    }

    /**
     * Supplies the DataSet that the demo touch handlers pass to update(); it is separate from the
     * DataSet callers give to update().
     */
    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Selling takes priority over buying; with neither, a plain message is used. The power is
     * converted to kW with two decimals and replaces "%1" in the string, so 2500 W sold passes
     * 2.5. Call only after update() has created dataHelper.
     */
    public void updateHintText() {
        String text;

        if (dataHelper.getGridSoldPower() > 0) {
            String intakePower = StatusDataSetHelper.formatPowerValue(dataHelper.getGridSoldPower() / 1000f, 2);
            text = getResources().getString(R.string.activity_monitor_barrel_production_intake_consumption).replace("%1", intakePower);
        } else if (dataHelper.getGridBoughtPower() > 0) {
            String withdrawalPower = StatusDataSetHelper.formatPowerValue(dataHelper.getGridBoughtPower() / 1000f, 2);
            text = getResources().getString(R.string.activity_monitor_barrel_production_withdrawal_consumption).replace("%1", withdrawalPower);
        } else {
            text = getResources().getString(R.string.activity_monitor_barrel_production_consumption);
        }

        if (!this.textViewSuggestion.getText().equals(text)) {
            this.textViewSuggestion.setText(text);
        }
    }

    private void sendCommand(String data) {
        // A fresh task is created for each command because an AsyncTask instance can only be
        // executed once.
        new SendCommandTask().execute(data);
    }

    /**
     * Shows a modal, indeterminate progress dialog on the UI thread, sends the value on a
     * background thread, then dismisses the dialog whatever the outcome.
     */
    private class SendCommandTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // show progress dialog
            this.progressDialog = ProgressDialog.show(getContext(), getContext().getText(R.string.activity_dialog_generic_title), getContext().getText(R.string.activity_dialog_message_wait), true);
        }

        /**
         * Sends the given command value to the remote device.
         *
         * @param params the params
         * @return true, if successful.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Only the first argument is sent; sendCommand always passes exactly one.
            String data = params[0];

            try {
                // Any exception is printed and turned into false; onPostExecute does not look at
                // the result.
                DeviceManager.getRemoteDevice().getCommandHelper().setReverberiVar(data);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // dismiss progress dialog
            this.progressDialog.dismiss();
        }
    }

    /**
     * Maps the quality derived from the online flag and RSSI to a signal icon, then makes the
     * image visible. A quality not listed leaves the previous icon but still shows it.
     */
    public static void setMeterSignal(SvgImageView signalImage, boolean online, int rssi) {
        switch (RedCap.getSignalQuality(online, rssi)) {
            case HIGH:
                signalImage.setSvgResource(R.raw.signal_high);
                break;
            case MEDIUM:
                signalImage.setSvgResource(R.raw.signal_medium);
                break;
            case LOW:
                signalImage.setSvgResource(R.raw.signal_low);
                break;
            case NOT_CONNECTED:
                signalImage.setSvgResource(R.raw.signal_not_connected);
                break;
        }

        signalImage.setVisibility(View.VISIBLE);

    }

    /**
     * Hides all four signal icons first, then re-shows one for each configured slot. Slots 1 and 2
     * map type S/C/P to the grid/house/sun icons; slot 3 maps only type A to the battery icon.
     * When two slots map to the same icon, the later one sets its image. An exception stops the
     * remaining slots and is only printed.
     */
    private void updateEnergyMeterItems(DataSet dataSet) {
        try {
            this.imageBatterySignal.setVisibility(View.INVISIBLE);
            this.imageHouseSignal.setVisibility(View.INVISIBLE);
            this.imageGridSignal.setVisibility(View.INVISIBLE);
            this.imageSunSignal.setVisibility(View.INVISIBLE);

            final String taz1 = "taz_1_type";

            // A null or empty type skips the slot; the null check also keeps the String switch
            // from being reached with null.
            if (dataSet.getString(taz1) != null && !dataSet.getString(taz1).isEmpty()) {
                switch (dataSet.getString(taz1)) {
                    case "S":
                        setMeterSignal(this.imageGridSignal, dataSet.getBoolean("taz_1_online"), dataSet.getInt("taz_1_rssi"));
                        break;
                    case "C":
                        setMeterSignal(this.imageHouseSignal, dataSet.getBoolean("taz_1_online"), dataSet.getInt("taz_1_rssi"));
                        break;
                    case "P":
                        setMeterSignal(this.imageSunSignal, dataSet.getBoolean("taz_1_online"), dataSet.getInt("taz_1_rssi"));
                        break;

                }
            }


            final String taz2 = "taz_2_type";

            if (dataSet.getString(taz2) != null && !dataSet.getString(taz2).isEmpty()) {
                switch (dataSet.getString(taz2)) {
                    case "S":
                        setMeterSignal(this.imageGridSignal, dataSet.getBoolean("taz_2_online"), dataSet.getInt("taz_2_rssi"));
                        break;
                    case "C":
                        setMeterSignal(this.imageHouseSignal, dataSet.getBoolean("taz_2_online"), dataSet.getInt("taz_2_rssi"));
                        break;
                    case "P":
                        setMeterSignal(this.imageSunSignal, dataSet.getBoolean("taz_2_online"), dataSet.getInt("taz_2_rssi"));
                        break;
                }
            }

            final String taz3 = "taz_3_type";

            if (dataSet.getString(taz3) != null && !dataSet.getString(taz3).isEmpty()) {
                switch (dataSet.getString(taz3)) {
                    case "A":
                        setMeterSignal(this.imageBatterySignal, dataSet.getBoolean("taz_3_online"), dataSet.getInt("taz_3_rssi"));
                        break;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
