/*
 * A horizontal bar of six date-preset buttons, tagged 0 to 5 (1 day, 7 days, 1 month, 1 year, all,
 * custom), where exactly one is shown as selected. A user click goes through one shared listener,
 * which first reports the button's tag to the OnDatePresetListener and then marks that button
 * pressed and resets the others. setDatePreset makes the same selection from code without
 * notifying the listener. A selection made before the first layout pass is stored and only
 * applied, with the reset of the other buttons, once onLayout runs. The button fields are only set
 * in onFinishInflate, so setDatePreset, enableBar and disableBar depend on it having run outside
 * edit mode.
 */
package it.resis.elios4you.widgets.datefilterbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.widget.OnDateFilterButtonClickListener;
import it.resis.elios4you.framework.widget.StateButton;

/**
 * Date filter bar
 * 
 */
public class DateFilterBar extends LinearLayout {

    // ////////////////////////////////////////////////////////////////////////////
    // Private
    // ////////////////////////////////////////////////////////////////////////////
    private StateButton button1d;
    /**
     * Button references, assigned in onFinishInflate; they stay null in the layout editor because
     * that method returns early there.
     */
    private StateButton button7d;
    private StateButton button1m;
    private StateButton button1y;
    private StateButton buttonAll;
    private StateButton buttonCustom;

    /**
     * Per-button enabled state used whenever a button is re-enabled by enableBar or
     * deselectAndEnableAll. All start true and nothing in this class assigns them afterwards.
     */
    private boolean button1dEnabled = true;
    private boolean button7dEnabled = true;
    private boolean button1mEnabled = true;
    private boolean button1yEnabled = true;
    private boolean buttonAllEnabled = true;
    private boolean buttonCustomEnabled = true;

    /**
     * The last button selected before the first layout; onLayout re-applies it once.
     */
    private StateButton firstButtonSelected = null;
    /**
     * True until the first onLayout; while true, selectAndDisableButton only records the button
     * instead of resetting the others.
     */
    private boolean initializeFirstButtonSelected = true;

    /**
     * Receives the preset index of user clicks; null means clicks only change the visual
     * selection.
     */
    private OnDatePresetListener onDatePresetListener = null;

    // ////////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Class constructor.
     */
    public DateFilterBar(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Inflating with attachToRoot true makes the layout's buttons direct children of this bar,
        // so findViewById in onFinishInflate can reach them.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_date_bar, this, true);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // OnDateFilterChangedListener
    // ////////////////////////////////////////////////////////////////////////////
    private void onDatePreset(int datePreset) {

        // Without a listener the click is still handled locally; only the notification is skipped.
        if (onDatePresetListener != null)
            onDatePresetListener.onDatePreset(datePreset);
    }

    public void setOnDateFilterChangedListener(OnDatePresetListener onDatePresetListener) {

        // Set instance
        this.onDatePresetListener = onDatePresetListener;
    }

    /**
     * Selects a preset from code: 0 to 5 map to the same buttons as their tags, any other value
     * does nothing, and the listener is not called. Example: setDatePreset(3) presses button1y,
     * disables it and resets the other five.
     */
    public void setDatePreset(int datePreset) {

        // Call date preset action
        switch (datePreset) {

            case 0:
                selectAndDisableButton(button1d);
                break;
            case 1:
                selectAndDisableButton(button7d);
                break;
            case 2:
                selectAndDisableButton(button1m);
                break;
            case 3:
                selectAndDisableButton(button1y);
                break;
            case 4:
                selectAndDisableButton(buttonAll);
                break;
            // The custom button (tag 5) is the one selectAndDisableButton keeps enabled after
            // selection.
            case 5:
                selectAndDisableButton(buttonCustom);
                break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Overrides
    // ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        // Test for edit mode
        if (isInEditMode())
            return;

        // Init date filter button click listener
        OnDateFilterButtonClickListener onDateFilterButtonClickListener = new OnDateFilterButtonClickListener() {

            // Shared by all six buttons; the button's tag tells them apart.
            @Override
            public void onDateFilterButtonClick(StateButton dateFilterButton) {

                // The tag set in onFinishInflate is the preset index, so the listener receives the
                // same numbers that setDatePreset accepts.
                onDatePreset((Integer) dateFilterButton.getTag());
                // Runs after the notification, so the listener is called before the bar's own
                // selection changes.
                selectAndDisableButton(dateFilterButton);
            }
        };

        // Init 1 day button
        button1d = (StateButton) findViewById(R.id.dateFilterButton1d);
        button1d.setOnDateFilterButtonClick(onDateFilterButtonClickListener);
        // Tags must match the case values in setDatePreset and the value 5 checked in
        // selectAndDisableButton.
        button1d.setTag(0);

        // Init 1 week button
        button7d = (StateButton) findViewById(R.id.dateFilterButton7d);
        button7d.setOnDateFilterButtonClick(onDateFilterButtonClickListener);
        button7d.setTag(1);

        // Init 1 month button
        button1m = (StateButton) findViewById(R.id.dateFilterButton1m);
        button1m.setOnDateFilterButtonClick(onDateFilterButtonClickListener);
        button1m.setTag(2);

        // Init 1 year button
        button1y = (StateButton) findViewById(R.id.dateFilterButton1y);
        button1y.setOnDateFilterButtonClick(onDateFilterButtonClickListener);
        button1y.setTag(3);

        // Init all button
        buttonAll = (StateButton) findViewById(R.id.dateFilterButtonAll);
        buttonAll.setOnDateFilterButtonClick(onDateFilterButtonClickListener);
        buttonAll.setTag(4);

        // Init custom button
        buttonCustom = (StateButton) findViewById(R.id.dateFilterButtonCustom);
        buttonCustom.setOnDateFilterButtonClick(onDateFilterButtonClickListener);
        buttonCustom.setTag(5);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The base layout runs first so the children are positioned before the stored selection is
        // re-applied.
        super.onLayout(changed, l, t, r, b);

        // set first button selected on first layout
        if (initializeFirstButtonSelected) {

            // The flag clears on the first layout pass. Any button stored before it is applied
            // now, resetting the other buttons.
            initializeFirstButtonSelected = false;
            // Example: setDatePreset(0) then setDatePreset(3) before layout leaves both buttons
            // pressed; here button1y is applied again and now deselectAndEnableAll releases
            // button1d.
            if (firstButtonSelected != null)
                selectAndDisableButton(firstButtonSelected);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Logic
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Select a date filter button and disable it. The custom filter button stays enabled.
     * 
     * @param buttonSelected
     *            Button to select.
     */
    private void selectAndDisableButton(StateButton buttonSelected) {

        // Select pressed button
        buttonSelected.setPressed(true);

        // Keep the custom button enabled when selected, disable the others
        buttonSelected.setEnabled(((Integer) buttonSelected.getTag()).intValue() == 5 ? true : false);
        // update() is called after each pressed/enabled change in this class so the StateButton
        // reflects the new state.
        buttonSelected.update();

        // if layout not yet inflated save button and return
        if (initializeFirstButtonSelected) {

            // The last call before layout wins, because each call overwrites this field.
            firstButtonSelected = buttonSelected;
            return;
        }

        // Deselect all other buttons
        deselectAndEnableAll(buttonSelected);
    }

    /**
     * Disable bar buttons.
     */
    public void disableBar() {

        // Disable buttons
        button1d.setEnabled(false);
        // All six are disabled unconditionally, whatever their per-button flags say.
        button7d.setEnabled(false);
        button1m.setEnabled(false);
        button1y.setEnabled(false);
        buttonAll.setEnabled(false);
        buttonCustom.setEnabled(false);

        // Update buttons
        button1d.update();
        button7d.update();
        button1m.update();
        button1y.update();
        buttonAll.update();
        buttonCustom.update();
    }

    /**
     * Enable bar buttons.
     */
    public void enableBar() {

        // Enable buttons
        button1d.setEnabled(button1dEnabled);
        // Each button gets its per-button flag, not its selection state.
        button7d.setEnabled(button7dEnabled);
        button1m.setEnabled(button1mEnabled);
        button1y.setEnabled(button1yEnabled);
        buttonAll.setEnabled(buttonAllEnabled);
        buttonCustom.setEnabled(buttonCustomEnabled);

        // Update buttons
        button1d.update();
        button7d.update();
        button1m.update();
        button1y.update();
        buttonAll.update();
        buttonCustom.update();
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Overrides
    // ////////////////////////////////////////////////////////////////////////////
    @Override
    public void setEnabled(boolean enabled) {

        // Call base
        super.setEnabled(enabled);

        // Do enable/disable
        if (enabled)
            enableBar();
        else
            disableBar();
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Private
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Deselect and enable all date filter buttons except the one passed.
     * 
     * @param exceptButton
     *            Button that is pressed. Should not be deselected and enabled.
     */
    private void deselectAndEnableAll(StateButton exceptButton) {

        // Update button 1D
        if (exceptButton != button1d) {

            // Comparison is by reference, so only the exact instance passed is skipped.
            button1d.setPressed(false);
            button1d.setEnabled(button1dEnabled);
            button1d.update();
        }

        if (exceptButton != button7d) {

            button7d.setPressed(false);
            button7d.setEnabled(button7dEnabled);
            button7d.update();
        }

        if (exceptButton != button1m) {

            button1m.setPressed(false);
            button1m.setEnabled(button1mEnabled);
            button1m.update();
        }

        if (exceptButton != button1y) {

            button1y.setPressed(false);
            button1y.setEnabled(button1yEnabled);
            button1y.update();
        }

        if (exceptButton != buttonAll) {

            buttonAll.setPressed(false);
            buttonAll.setEnabled(buttonAllEnabled);
            buttonAll.update();
        }

        // When a non-custom preset is chosen, the custom button is re-enabled here like any other
        // button.
        if (exceptButton != buttonCustom) {

            buttonCustom.setPressed(false);
            buttonCustom.setEnabled(buttonCustomEnabled);
            buttonCustom.update();
        }
    }
}
