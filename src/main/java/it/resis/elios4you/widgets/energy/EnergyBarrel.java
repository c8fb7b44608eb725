/*
 * A compound view that shows a barrel whose fill level, fill colour, value text and hint text come
 * from a DataSet's synoptic state. onFinishInflate caches the child views and the level image's
 * vertical margins. onMeasure sizes the barrel from the available height. update picks a colour, a
 * percentage and a formatted power value for the state, sets a hint string with that value filled
 * in, and finally sets the level image height to that percentage of the barrel's inner height.
 */
package it.resis.elios4you.widgets.energy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.remotedevice.elios4you.StatusDataSetHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.SynopticState;

public class EnergyBarrel extends LinearLayout {

    // ////////////////////////////////////////////////////////////////////////////
    // Static
    // ////////////////////////////////////////////////////////////////////////////
    final static public String TAG = "EnergyBarrel";

    // ////////////////////////////////////////////////////////////////////////////
    // Members
    // ////////////////////////////////////////////////////////////////////////////
    private FrameLayout barrelContainer;
    private ImageView imageViewLevel;
    /**
     * Sum of the level image's top and bottom margins, subtracted from the barrel height so that
     * 100% fills exactly the space between the margins.
     */
    private int imageViewLevelMargin;
    private TextView textViewValue;
    private TextView textViewSuggestion;

    // ////////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Class constructor.
     */
    public EnergyBarrel(Context context, AttributeSet attrs) {

        // Call base
        super(context, attrs);

        // Inflate layout
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this view so onFinishInflate can look the children up.
        li.inflate(R.layout.ui_energy_barrel, this, true);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Overrides
    // ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onFinishInflate() {

        // Call base
        super.onFinishInflate();

        // Get controls
        barrelContainer = (FrameLayout) findViewById(R.id.barrelContainer);

        imageViewLevel = (ImageView) findViewById(R.id.imageViewLevel);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageViewLevel.getLayoutParams();
        // The cast assumes the level image sits directly inside a FrameLayout.
        imageViewLevelMargin = params.topMargin + params.bottomMargin;

        textViewValue = (TextView) findViewById(R.id.textViewValue);

        textViewSuggestion = (TextView) findViewById(R.id.tvHint);
    }

    /**
     * Example: a height spec of 580 px gives a barrel 193 px wide (integer division by 3) and 300
     * px tall (580 / 5.8 * 3).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Call base
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Resize barrel
        int specSizeY = MeasureSpec.getSize(heightMeasureSpec);
        // The layout params are changed after super.onMeasure has already measured the children,
        // so the new size is used on the next measure pass.
        barrelContainer.getLayoutParams().width = specSizeY / 3;
        barrelContainer.getLayoutParams().height = (int) ((double) specSizeY / 5.8 * 3);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Updates information
    // ////////////////////////////////////////////////////////////////////////////
    public void update(DataSet dataSet) {

        // Defaults used if neither switch branch assigns anything.
        float percentLevel = 0;
        String valueText = "";

        // Get synoptic state
        SynopticState synopticState = StatusDataSetHelper.getSynopticState(dataSet);

        // Get levels and value to display
        switch (synopticState) {

            case PRODUCTION_INTAKE:
            case PRODUCTION_CONSUMPTION_INTAKE:

                imageViewLevel.setBackgroundColor(getResources().getColor(R.color.theme_green));
                // Exchanged power as a share of generationCapacity. Example: 1.5 exchanged with a
                // capacity of 3 gives 50%.
                percentLevel = StatusDataSetHelper.getExchangedPower(dataSet) / dataSet.getFloat("generationCapacity") * 100;
                valueText = StatusDataSetHelper.formatPowerValue(StatusDataSetHelper.getExchangedPower(dataSet), 2);

                break;
            default:

                imageViewLevel.setBackgroundColor(getResources().getColor(R.color.theme_red));
                // Withdrawn power as a share of exchangePower. Example: 0.8 withdrawn with 3.2
                // exchange power gives 25%.
                percentLevel = dataSet.getFloat("withdrawnPower") / dataSet.getFloat("exchangePower") * 100;
                valueText = StatusDataSetHelper.formatPowerValue(dataSet.getFloat("withdrawnPower"), 2);
                break;
        }

        // Set value
        textViewValue.setText(valueText);

        // Set suggestion text
        synopticState = StatusDataSetHelper.getSynopticState(dataSet);
        // Each hint string has its "%1" placeholder replaced with the value text computed above. A
        // state not listed here leaves the previous hint in place.
        switch (synopticState) {

            case PRODUCTION_INTAKE:
                textViewSuggestion.setText(getResources().getString(R.string.activity_monitor_barrel_production_intake)
                        .replace("%1", valueText));
                break;
            case PRODUCTION_CONSUMPTION_INTAKE:
                textViewSuggestion.setText(getResources().getString(R.string.activity_monitor_barrel_production_intake_consumption)
                        .replace("%1", valueText));
                break;
            case PRODUCTION_CONSUMPTION:
                textViewSuggestion.setText(getResources().getString(R.string.activity_monitor_barrel_production_consumption)
                        .replace("%1", valueText));
                break;
            case PRODUCTION_CONSUMPTION_WITHDRAWAL:
                textViewSuggestion.setText(getResources()
                        .getString(R.string.activity_monitor_barrel_production_withdrawal_consumption).replace("%1", valueText));
                break;
            case CONSUMPTION_WITHDRAWAL:
                textViewSuggestion.setText(getResources()
                        .getString(R.string.activity_monitor_barrel_withdrawal_consumption).replace("%1", valueText));
                break;
            case IDLE:
            // These states clear the hint instead of showing a value.
            case NONE:
            case ERROR:
                textViewSuggestion.setText("");
                break;
        }

        // Set level
        float levelPixel = (barrelContainer.getHeight() - imageViewLevelMargin) * percentLevel / 100;
        imageViewLevel.getLayoutParams().height = (int) levelPixel;
        // The height is written directly into the existing layout params, so a new layout pass has
        // to be requested.
        imageViewLevel.requestLayout();
    }
}
