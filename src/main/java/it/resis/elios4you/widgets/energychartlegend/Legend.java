/*
 * Shows a chart legend of seven clickable rows, one per energy series, each paired with a colour
 * swatch. Each row's on/off state is stored as a Boolean tag on the row view, and
 * updateCheckBoxStatus repaints every swatch from those tags. A click flips one tag, repaints, and
 * sends the listener a list of numbers 1 to 7 for the rows still on. The row and swatch fields are
 * only assigned in onFinishInflate, so every method that touches them needs inflation to have
 * finished; in the layout editor they stay null.
 */
package it.resis.elios4you.widgets.energychartlegend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.resis.elios4you.R;

import java.util.ArrayList;

public class Legend extends LinearLayout
{
    // Enums
    public enum Series
    {
        /**
         * The constants are in the same order as the numbers 1 to 7 that the click handler
         * reports, but that handler hard-codes the numbers instead of using ordinal(), so the two
         * must be kept in step by hand.
         */
        Produced,
        Consumed,
        Sold,
        Withdrawn,
        Metering,
        MeteringEnergyPositive,
        MeteringEnergyNegative
    }
    // Members
    private LinearLayout checkBoxProduced;
    private LinearLayout checkBoxConsumed;
    private LinearLayout checkBoxSold;
    private LinearLayout checkBoxWithdrawn;
    private LinearLayout checkBoxMetering;
    private LinearLayout checkBoxMeteringPositive;
    private LinearLayout checkBoxMeteringNegative;
    /**
     * Swatches paired with the rows; updateCheckBoxStatus gives each one either its series
     * drawable or the void drawable.
     */
    private ImageView imageViewColorProduced;
    private ImageView imageViewColorConsumed;
    private ImageView imageViewColorSold;
    private ImageView imageViewColorWithdrawn;
    private ImageView imageViewColorMetering;
    private ImageView imageViewColorMeteringPositive;
    private ImageView imageViewColorMeteringNegative;
    /**
     * Single listener slot; while it is null, events are dropped.
     */
    private OnSeriesVisibilityChangedListener onSeriesVisibilityChangedListener = null;
    
    // Constructor
    public Legend(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's views as children of this legend, so
        // onFinishInflate can find them with findViewById.
        inflater.inflate(R.layout.ui_chart_legend,this,true);
    }
    // Methods
    private void onSeriesVisibilityChanged(byte changedSeries)
    {
        // Both forwarding methods do nothing when no listener has been set.
        if(onSeriesVisibilityChangedListener != null)
        {
            onSeriesVisibilityChangedListener.onSeriesVisibilityChanged(changedSeries);
        }
    }
    private void onSeriesVisibilityChanged(ArrayList<Integer> visibleSeries)
    {
        if(onSeriesVisibilityChangedListener != null)
        {
            onSeriesVisibilityChangedListener.onSeriesVisibilityChanged(visibleSeries);
        }
    }
    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnSeriesVisibilityChangedListener(OnSeriesVisibilityChangedListener listener)
    {
        onSeriesVisibilityChangedListener = listener;
    }
    /**
     * Repaints each swatch from its row's tag: true gives the series drawable, false the void
     * drawable. Needs onFinishInflate to have run, since before it the fields are null and the
     * tags unset, and a null tag fails when unboxed.
     */
    public void updateCheckBoxStatus()
    {
        // Produced
        if((Boolean)checkBoxProduced.getTag())
        {
            imageViewColorProduced.setBackgroundResource(R.drawable.chart_legend_item_background_produced);
        }
        else
        {
            imageViewColorProduced.setBackgroundResource(R.drawable.chart_legend_item_background_void);
        }
        
        // Consumed
        if((Boolean)checkBoxConsumed.getTag())
        {
            imageViewColorConsumed.setBackgroundResource(R.drawable.chart_legend_item_background_consumed);
        }
        else
        {
            imageViewColorConsumed.setBackgroundResource(R.drawable.chart_legend_item_background_void);
        }
        
        // Sold
        if((Boolean)checkBoxSold.getTag())
        {
            imageViewColorSold.setBackgroundResource(R.drawable.chart_legend_item_background_intaken);
        }
        else
        {
            imageViewColorSold.setBackgroundResource(R.drawable.chart_legend_item_background_void);
        }
        
        // Withdrawn
        if((Boolean)checkBoxWithdrawn.getTag())
        {
            imageViewColorWithdrawn.setBackgroundResource(R.drawable.chart_legend_item_background_withdrawn);
        }
        else
        {
            imageViewColorWithdrawn.setBackgroundResource(R.drawable.chart_legend_item_background_void);
        }
     
        // Metering
        if((Boolean)checkBoxMetering.getTag())
        {
            imageViewColorMetering.setBackgroundResource(R.drawable.chart_legend_item_background_metering);
        }
        else
        {
            imageViewColorMetering.setBackgroundResource(R.drawable.chart_legend_item_background_void);
        }
        
        // Metering positive
        if((Boolean)checkBoxMeteringPositive.getTag())
        {
            // Positive metering reuses the plain metering drawable; only the negative row has its
            // own colour.
            imageViewColorMeteringPositive.setBackgroundResource(R.drawable.chart_legend_item_background_metering);
        }
        else
        {
            imageViewColorMeteringPositive.setBackgroundResource(R.drawable.chart_legend_item_background_void);
        }
        
        // Metering negative
        if((Boolean)checkBoxMeteringNegative.getTag())
        {
            imageViewColorMeteringNegative.setBackgroundResource(R.drawable.chart_legend_item_background_metering_negative);
        }
        else
        {
            imageViewColorMeteringNegative.setBackgroundResource(R.drawable.chart_legend_item_background_void);
        }
    }
    /**
     * Only stores the flag: the swatch is not repainted and the listener is not told, so call
     * updateCheckBoxStatus afterwards to show the change.
     */
    public void setSeriesVisible(Series series,boolean visible)
    {
        LinearLayout checkBox = getSeriesCheckbox(series);
        
        checkBox.setTag(visible);
    }
    public void setSeriesEnable(Series series,boolean enable)
    {        
        // GONE also removes the row's space from the layout. The tag is kept, so a hidden row
        // whose tag is true is still reported as visible when another row is clicked.
        getSeriesCheckbox(series).setVisibility(enable ? View.VISIBLE : View.GONE);
    }
    
    // Overrides
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        // In the layout editor this returns before any lookup, leaving the fields null and no
        // click handler attached.
        if(isInEditMode())
        {
            return;
        }
        
        // Setup common onclick listener
        OnClickListener checkBoxClickListener = new OnClickListener()
        {
            // One handler shared by all seven rows. It flips the clicked row's tag, repaints every
            // swatch, and sends the full list of rows still on rather than only the one that
            // changed.
            @Override
            public void onClick(View view)
            {
                view.setTag(!(Boolean)view.getTag());

                updateCheckBoxStatus();

                // Collect the series that are still visible
                ArrayList<Integer> visibleSeries = new ArrayList<>();
                // Example: with every row on, clicking Consumed turns it off and the list sent is
                // 1, 3, 4, 5, 6, 7.
                if((Boolean)checkBoxProduced.getTag()) visibleSeries.add(1);
                if((Boolean)checkBoxConsumed.getTag()) visibleSeries.add(2);
                if((Boolean)checkBoxSold.getTag()) visibleSeries.add(3);
                if((Boolean)checkBoxWithdrawn.getTag()) visibleSeries.add(4);
                if((Boolean)checkBoxMetering.getTag()) visibleSeries.add(5);
                if((Boolean)checkBoxMeteringPositive.getTag()) visibleSeries.add(6); // Metering positive
                if((Boolean)checkBoxMeteringNegative.getTag()) visibleSeries.add(7); // Metering negative

                onSeriesVisibilityChanged(visibleSeries);
            }
        };

        // Produced
        checkBoxProduced = findViewById(R.id.checkBoxLegendProduced);
        // Every row starts on. These tags must be set before the final updateCheckBoxStatus call
        // and before any click, since both unbox them.
        checkBoxProduced.setTag(true);
        checkBoxProduced.setOnClickListener(checkBoxClickListener);

        // Sold
        checkBoxSold = findViewById(R.id.checkBoxLegendIntaked);
        checkBoxSold.setTag(true);
        checkBoxSold.setOnClickListener(checkBoxClickListener);

        // Consumed
        checkBoxConsumed = findViewById(R.id.checkBoxLegendConsumed);
        checkBoxConsumed.setTag(true);
        checkBoxConsumed.setOnClickListener(checkBoxClickListener);

        // Withdrawn
        checkBoxWithdrawn = findViewById(R.id.checkBoxLegendWithdrawn);
        checkBoxWithdrawn.setTag(true);
        checkBoxWithdrawn.setOnClickListener(checkBoxClickListener);

        // Metering
        checkBoxMetering = findViewById(R.id.checkBoxLegendMetering);
        checkBoxMetering.setTag(true);
        checkBoxMetering.setOnClickListener(checkBoxClickListener);

        // Metering positive energy
        checkBoxMeteringPositive = findViewById(R.id.checkBoxLegendMeteringPositive);
        checkBoxMeteringPositive.setTag(true);
        checkBoxMeteringPositive.setOnClickListener(checkBoxClickListener);

        // Metering negative energy
        checkBoxMeteringNegative = findViewById(R.id.checkBoxLegendMeteringNegative);
        checkBoxMeteringNegative.setTag(true);
        checkBoxMeteringNegative.setOnClickListener(checkBoxClickListener);

        // The swatches must all be assigned before the final repaint below, which writes to each
        // of them.
        imageViewColorWithdrawn = findViewById(R.id.imageViewColorWithdrawn);
        imageViewColorProduced = findViewById(R.id.imageViewColorProduced);
        imageViewColorSold = findViewById(R.id.imageViewColorIntaked);
        imageViewColorConsumed = findViewById(R.id.imageViewColorConsumed);
        imageViewColorMetering = findViewById(R.id.imageViewColorMetering);
        imageViewColorMeteringPositive = findViewById(R.id.imageViewColorMeteringPositive);
        imageViewColorMeteringNegative = findViewById(R.id.imageViewColorMeteringNegative);
        
        // Initial repaint, so every swatch shows its series colour from the start.
        updateCheckBoxStatus();
    }
    /**
     * Maps each Series to its row. Every constant has a case, and the default throws
     * IllegalArgumentException. Before onFinishInflate the returned field is null, so
     * setSeriesVisible and setSeriesEnable fail if called that early.
     */
    private LinearLayout getSeriesCheckbox(Series series)
    {
        switch(series)
        {
            case Produced:
                return checkBoxProduced;
            case Consumed:
                return checkBoxConsumed;
            case Sold:
                return checkBoxSold;
            case Withdrawn:
                return checkBoxWithdrawn;
            case Metering:
                return checkBoxMetering;
            case MeteringEnergyPositive:
                return checkBoxMeteringPositive;
            case MeteringEnergyNegative:
                return checkBoxMeteringNegative;
            default:
                throw new IllegalArgumentException();
        }
    }
}
