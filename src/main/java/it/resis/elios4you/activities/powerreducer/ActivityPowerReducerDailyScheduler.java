/*
 * Lets the user edit the power reducer schedule of one weekday at a time, as a list of time slots
 * whose state is changed by tapping a row or through a popup menu. The weekly scheduling comes in
 * as a parcelable intent extra, together with a day index. dailyScheduling always points at that
 * index's entry in weeklyScheduling, and is re-read whenever the user moves to the next or
 * previous day. Each change rebuilds the list through updateUI. OK sends the weekly scheduling
 * back to ActivityPowerReducerWeeklyScheduler, while Cancel returns without it.
 */
package it.resis.elios4you.activities.powerreducer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.PopUpDialogHelper;
import it.resis.elios4you.activities.SchedulerPopUpDialogHelper;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerDailyScheduling;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerSchedule;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerScheduleAction;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerWeeklyScheduling;
import it.resis.elios4you.framework.scheduling.DailyScheduling;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.scheduling.Schedule;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityPowerReducerDailyScheduler extends BaseActivity {

    public static final String TAG = "ActivityPowerReducerDailyScheduling";

    private TextView textViewTitle;
    private PowerReducerSchedulerPopUpDialogHelper schedulerPopUpDialogHelper;
    private PowerReducerDailyScheduling dailyScheduling;
    private PowerReducerWeeklyScheduling weeklyScheduling;
    /**
     * Holds copies of the schedules taken by copyCurrentDay. It stays null until the first copy,
     * and it outlives day changes, so a day copied on Monday can be pasted after pressing next
     * onto Tuesday.
     */
    private ArrayList<Schedule<PowerReducerScheduleAction>> clipboard;

    /**
     * Day index kept in the range 0..6 by clickNext and clickPrevious, and passed to
     * DailyScheduling.getNameOfTheDay for the title.
     */
    private int dayOfTheWeek;
    /**
     * Row data for the list, rebuilt from dailyScheduling by initListItems on every updateUI.
     */
    private List<HashMap<String, Object>> itemList;
    private PowerReducerDailySchedulingListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_reducer_daily_scheduling);
        // Must be looked up before the updateUI call below, which writes the day name into it.
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        Intent intent = getIntent();
        // The intent must carry "power_reducer_weekly_scheduling", because the getParcelableExtra
        // call below reads it straight away. A missing "dayOfTheWeek" falls back to day 0.
        weeklyScheduling = intent.getParcelableExtra("power_reducer_weekly_scheduling");
        dayOfTheWeek = intent.getIntExtra("dayOfTheWeek", 0);
        // Every edit made in this screen goes to the object returned here. clickOk then sends
        // weeklyScheduling back, not dailyScheduling.
        dailyScheduling = weeklyScheduling.get(dayOfTheWeek);
        updateUI();

        ImageButton buttonPrevious = (ImageButton) findViewById(R.id.buttonPrevious);
        SystemUtilities.setImageViewLayerType(buttonPrevious);
        buttonPrevious.setImageDrawable(
                SvgCache.getSvgPictureDrawable(getResources(), R.raw.icon_previous, Color.BLACK, getResources().getColor(R.color.text_color)));

        ImageButton buttonNext = (ImageButton) findViewById(R.id.buttonNext);
        SystemUtilities.setImageViewLayerType(buttonNext);
        buttonNext.setImageDrawable(
                SvgCache.getSvgPictureDrawable(getResources(), R.raw.icon_next, Color.BLACK, getResources().getColor(R.color.text_color)));

        ImageButton buttonMenu = (ImageButton) findViewById(R.id.buttonMenu);
        SystemUtilities.setImageViewLayerType(buttonMenu);
        buttonMenu.setImageDrawable(
                SvgCache.getSvgPictureDrawable(getResources(), R.raw.context_menu, Color.BLACK, getResources().getColor(R.color.text_color)));

        schedulerPopUpDialogHelper = new PowerReducerSchedulerPopUpDialogHelper();
        schedulerPopUpDialogHelper.setOnDialogClickListener(new PopUpDialogHelper.OnDialogClickListener() {
            @Override
            public void OnDialogClick(int which) {
                // Menu codes map to action values 0 for off, 1 for boost and 2 for auto, the same
                // values getPowerReducerActionText turns into labels.
                switch (which) {
                    case PowerReducerSchedulerPopUpDialogHelper.SELECTION_OFF:
                        setAllState(0);
                        break;
                    case PowerReducerSchedulerPopUpDialogHelper.SELECTION_BOOST:
                        setAllState(1);
                        break;
                    case PowerReducerSchedulerPopUpDialogHelper.SELECTION_AUTO:
                        setAllState(2);
                        break;
                    // copy / paste menu entries
                    case SchedulerPopUpDialogHelper.SELECTION_COPY:
                        copyCurrentDay();
                        break;
                    case SchedulerPopUpDialogHelper.SELECTION_PASTE:
                        pasteCurrentDay();
                        break;
                }
            }
        });
    }

    public void clickMenu(View view) {
        // Only opens the popup; the chosen entry comes back through the OnDialogClick listener
        // registered in onCreate.
        schedulerPopUpDialogHelper.show(this, R.layout.dialog_power_reducer_scheduler);
    }

    /**
     * Builds a fresh clipboard from the current day, replacing any earlier copy. Each entry gets a
     * new PowerReducerScheduleAction built from the action's int value, so later taps or
     * setAllState calls on the day do not change the copied actions.
     */
    public void copyCurrentDay() {
        clipboard = new ArrayList<Schedule<PowerReducerScheduleAction>>();
        PowerReducerDailyScheduling dailyScheduling = weeklyScheduling.get(dayOfTheWeek);
        for (int i = 0; i < dailyScheduling.size(); ++i) {
            clipboard.add(new PowerReducerSchedule(dailyScheduling.getSchedule(i).getTimeSlot(), new PowerReducerScheduleAction(dailyScheduling.getSchedule(i).getAction().getValue())));
        }
    }

    /**
     * Does nothing before the first copy. Otherwise it empties the current day and adds a new
     * schedule for each clipboard entry, again with new action objects, so the same clipboard can
     * be pasted onto several days.
     */
    public void pasteCurrentDay() {
        if (clipboard == null)
            return;
        dailyScheduling.clear();
        for (int i = 0; i < clipboard.size(); ++i) {
            try {
                // An entry that addSchedule rejects with InvalidSchedulingException is left out,
                // and the remaining entries are still added.
                dailyScheduling.addSchedule(new PowerReducerSchedule(clipboard.get(i).getTimeSlot(), new PowerReducerScheduleAction(clipboard.get(i).getAction().getValue())));
            } catch (InvalidSchedulingException e) {
               ;
            }
        }
        updateUI();
    }

    /**
     * Gives each schedule of the current day a new action with the same value, then redraws the
     * whole list.
     */
    private void setAllState(int newState) {
        int i;
        for (i = 0; i < dailyScheduling.size(); ++i) {
            dailyScheduling.getSchedule(i).setAction(new PowerReducerScheduleAction(newState));
        }
        updateUI();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back the existing weekly screen, which receives this intent
     * in onNewIntent and takes over the edited weekly scheduling.
     */
    public void clickOk(View view) {
        Intent intent = new Intent(this, ActivityPowerReducerWeeklyScheduler.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("power_reducer_weekly_scheduling", weeklyScheduling);
        startActivity(intent);
        finish();
    }

    /**
     * Same return path as clickOk but with no scheduling extra, so the weekly screen's onNewIntent
     * gets null and keeps its own data.
     */
    public void clickCancel(View view) {
        Intent intent = new Intent(this, ActivityPowerReducerWeeklyScheduler.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Wraps past the last day, for example 6 becomes 7 and is reset to 0. dailyScheduling is then
     * re-read for the new day before the list is redrawn.
     */
    public void clickNext(View view) {
        dayOfTheWeek++;
        if (dayOfTheWeek > 6)
            dayOfTheWeek = 0;
        dailyScheduling = weeklyScheduling.get(dayOfTheWeek);
        updateUI();
    }

    /**
     * Wraps below the first day, for example 0 becomes -1 and is reset to 6.
     */
    public void clickPrevious(View view) {
        dayOfTheWeek--;
        if (dayOfTheWeek < 0)
            dayOfTheWeek = 6;
        dailyScheduling = weeklyScheduling.get(dayOfTheWeek);
        updateUI();
    }
    /**
     * initListItems has to run first, because initListView hands the freshly built itemList to a
     * new adapter.
     */
    private void updateUI() {
        initListItems();
        initListView();
        textViewTitle.setText(DailyScheduling.getNameOfTheDay(dayOfTheWeek));
    }

    /**
     * Creates a new adapter each time instead of updating the old one. Only the "index" key is
     * bound by the adapter's mapping, to textViewIndex.
     */
    public void initListView() {
        ListView lv;
        lv = (ListView) findViewById(R.id.listViewScheduling);
        adapter = new PowerReducerDailySchedulingListAdapter(lv.getContext(), itemList, R.layout.daily_scheduling_item,
                new String[] { "index" }, new int[] { R.id.textViewIndex });
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Uses the stored "index" rather than position, so a click still reaches the right
                // schedule even when initListItems skipped a row.
                int index = (Integer) itemList.get(position).get("index");
                // Changes the action in place and then repaints only the tapped row's state view,
                // without rebuilding the list.
                dailyScheduling.getSchedule(index).getAction().rollState();
                TextView textViewState = (TextView) view.findViewById(R.id.textViewState);
                textViewState.setBackgroundColor(PowerReducerSchedulerColorHelper.getColor(getBaseContext(), dailyScheduling.getSchedule(index).getAction()));
                textViewState.setTextColor(PowerReducerSchedulerColorHelper.getInverseColor(getBaseContext(), dailyScheduling.getSchedule(index).getAction()));
                textViewState.setText(getPowerReducerActionText(dailyScheduling.getSchedule(index).getAction()));
            }
        });
    }

    /**
     * If reading any schedule throws, for example because the cast to PowerReducerSchedule fails,
     * the exception is printed and only that row is left out of itemList.
     */
    public void initListItems() {
        PowerReducerSchedule schedule;
        HashMap<String, Object> item;
        itemList = new ArrayList<HashMap<String, Object>>();
        for(int i=0; i < dailyScheduling.size(); ++i) {
            try {
                schedule = (PowerReducerSchedule) dailyScheduling.getSchedule(i);
                item = new HashMap<String, Object>();
                item.put("index", i);
                item.put("timeSlot", schedule.getTimeSlot());
                item.put("from", schedule.getTimeSlot().getFrom());
                item.put("to", schedule.getTimeSlot().getTo());
                item.put("state", schedule.getAction());
                itemList.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for any action value other than 0, 1 or 2.
     */
    public String getPowerReducerActionText(PowerReducerScheduleAction action) {
        switch (action.getValue()) {
            case 0:
                return getString(R.string.power_reducer_state_off);
            case 1:
                return getString(R.string.power_reducer_state_boost);
            case 2:
                return getString(R.string.power_reducer_state_auto);
        }
        return null;
    }
}
