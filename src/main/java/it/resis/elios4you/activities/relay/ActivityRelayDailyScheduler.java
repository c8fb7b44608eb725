/*
 * Edits the relay schedule of one weekday, taken with its day index from the weekly scheduling in
 * the launching intent. updateUI rebuilds the row data from the current day and then a fresh
 * adapter over it. A row tap cycles one slot's action and repaints only that row. The menu pop-up
 * can set every slot to off, on or auto, or copy a day into a clipboard field and paste it over
 * another day. Previous and next move through days 0 to 6 with wrap-around within the same weekly
 * object. OK returns that weekly object to ActivityRelayWeeklyScheduler, and Cancel returns
 * without it.
 */
package it.resis.elios4you.activities.relay;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayDailyScheduling;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelaySchedule;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayWeeklyScheduling;
import it.resis.elios4you.framework.scheduling.DailyScheduling;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.scheduling.Schedule;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityRelayDailyScheduler extends BaseActivity
{
    public static final String TAG = "ActivityRelayDailyScheduling";

    private TextView textViewTitle;

    /**
     * Always the entry weeklyScheduling.get returns for dayOfTheWeek; it is reassigned together
     * with the index on every day change.
     */
    private RelayDailyScheduling dailyScheduling;
    private int dayOfTheWeek;

    private List<HashMap<String, Object>> itemList;
    private RelayDailySchedulingListAdapter adapter;

    private RelaySchedulerPopUpDialogHelper relaySchedulerPopUpDialogHelper;

    private RelayWeeklyScheduling weeklyScheduling;
    /**
     * Null until the first copy. It holds copies of schedules, and because it is a field it
     * survives day changes, so one day can be copied and pasted into another.
     */
    private ArrayList<Schedule<RelayScheduleAction>> clipboard;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_relay_switch_daily_scheduling);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        Intent intent = getIntent();

        // A missing relay_weekly_scheduling extra leaves weeklyScheduling null, and the get two
        // lines below then fails; a missing day extra defaults to 0.
        weeklyScheduling = (RelayWeeklyScheduling) intent.getParcelableExtra("relay_weekly_scheduling");
        dayOfTheWeek = intent.getIntExtra("dayOfTheWeek", 0);
        dailyScheduling = weeklyScheduling.get(dayOfTheWeek);

        updateUI();

        // Each of the three header buttons gets its layer type set and an SVG icon from SvgCache,
        // using the text colour resource.
        ImageButton imageButton = (ImageButton) findViewById(R.id.buttonPrevious);
        SystemUtilities.setImageViewLayerType(imageButton);
        Drawable svgImage = SvgCache.getSvgPictureDrawable(getResources(), R.raw.icon_previous, Color.BLACK, getResources().getColor(R.color.text_color));
        imageButton.setImageDrawable(svgImage);

        imageButton = (ImageButton) findViewById(R.id.buttonNext);
        SystemUtilities.setImageViewLayerType(imageButton);
        svgImage = SvgCache.getSvgPictureDrawable(getResources(), R.raw.icon_next, Color.BLACK, getResources().getColor(R.color.text_color));
        imageButton.setImageDrawable(svgImage);

        imageButton = (ImageButton) findViewById(R.id.buttonMenu);
        SystemUtilities.setImageViewLayerType(imageButton);
        svgImage = SvgCache.getSvgPictureDrawable(getResources(), R.raw.context_menu, Color.BLACK, getResources().getColor(R.color.text_color));
        imageButton.setImageDrawable(svgImage);

        relaySchedulerPopUpDialogHelper = new RelaySchedulerPopUpDialogHelper();
        relaySchedulerPopUpDialogHelper.setOnDialogClickListener(new PopUpDialogHelper.OnDialogClickListener()
        {
            @Override
            public void OnDialogClick(int optionId)
            {
                // Ids other than the five handled here are ignored. The states 0, 1 and 2 match
                // the off, on and auto texts in getRelayActionText.
                switch(optionId)
                {
                    // relay off
                    case RelaySchedulerPopUpDialogHelper.SELECTION_OFF:
                        setAllState(0);
                        break;

                    // relay on
                    case RelaySchedulerPopUpDialogHelper.SELECTION_ON:
                        setAllState(1);
                        break;

                    // relay auto
                    case RelaySchedulerPopUpDialogHelper.SELECTION_AUTO:
                        setAllState(2);
                        break;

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

    /**
     * Same behaviour as copyCurrentDay, taking the clicked View.
     */
    public void clickCopy(View view)
    {
        clipboard = new ArrayList<Schedule<RelayScheduleAction>>();

        RelayDailyScheduling currentDailyScheduling = weeklyScheduling.get(dayOfTheWeek);

        for(int i = 0; i < currentDailyScheduling.size(); i++)
        {
            clipboard.add(new RelaySchedule(currentDailyScheduling.getSchedule(i).getTimeSlot(), new RelayScheduleAction(currentDailyScheduling.getSchedule(i).getAction().getValue())));
        }
    }

    /**
     * Same behaviour as pasteCurrentDay, taking the clicked View.
     */
    public void clickPaste(View view)
    {
        if(null == clipboard)
        {
            return;
        }

        dailyScheduling.clear();

        for(int i = 0; i < clipboard.size(); i++)
        {
            try
            {
                dailyScheduling.addSchedule(new RelaySchedule(clipboard.get(i).getTimeSlot(), new RelayScheduleAction(clipboard.get(i).getAction().getValue())));
            }
            catch(InvalidSchedulingException e)
            {
                // invalid schedules are skipped
            }
        }

        updateUI();
    }

    public void clickMenu(View view)
    {
        relaySchedulerPopUpDialogHelper.show(this, R.layout.dialog_relay_scheduler);
    }

    public void copyCurrentDay()
    {
        clipboard = new ArrayList<Schedule<RelayScheduleAction>>();

        RelayDailyScheduling currentDailyScheduling = weeklyScheduling.get(dayOfTheWeek);

        for(int i = 0; i < currentDailyScheduling.size(); i++)
        {
            // Each copy keeps the slot's time slot but gets a new action built from the action's
            // value, so rolling or resetting the source day later leaves the clipboard unchanged.
            clipboard.add(new RelaySchedule(currentDailyScheduling.getSchedule(i).getTimeSlot(), new RelayScheduleAction(currentDailyScheduling.getSchedule(i).getAction().getValue())));
        }
    }

    public void pasteCurrentDay()
    {
        if(null == clipboard)
        {
            return;
        }

        // The day is cleared first, so pasting replaces the day rather than merging into it. An
        // empty clipboard, copied from a day with no slots, leaves the day empty.
        dailyScheduling.clear();

        for(int i = 0; i < clipboard.size(); i++)
        {
            try
            {
                // New action objects are built again here, so pasting one clipboard into two days
                // gives each day its own actions.
                dailyScheduling.addSchedule(new RelaySchedule(clipboard.get(i).getTimeSlot(), new RelayScheduleAction(clipboard.get(i).getAction().getValue())));
            }
            catch(InvalidSchedulingException e)
            {
                // invalid schedules are skipped
            }
        }

        updateUI();
    }

    private void setAllState(int state)
    {
        for(int i = 0; i < dailyScheduling.size(); i++)
        {
            // Every slot gets a new action with the given state; time slots are left as they are.
            dailyScheduling.getSchedule(i).setAction(new RelayScheduleAction(state));
        }

        updateUI();
    }

    public void clickOk(View view)
    {
        Intent intent = new Intent(this, ActivityRelayWeeklyScheduler.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing weekly screen lower in the task instead
        // of stacking a new one, and finish then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("relay_weekly_scheduling", weeklyScheduling);
        startActivity(intent);
        finish();
    }

    public void clickCancel(View view)
    {
        // No scheduling extra is sent, so edits made here are not handed back.
        Intent intent = new Intent(this, ActivityRelayWeeklyScheduler.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public void clickNext(View view)
    {
        dayOfTheWeek++;

        // Wraps past the last day: from 6, next gives 0.
        if(dayOfTheWeek > 6)
        {
            dayOfTheWeek = 0;
        }

        dailyScheduling = weeklyScheduling.get(dayOfTheWeek);

        updateUI();
    }

    public void clickPrevious(View view)
    {
        dayOfTheWeek--;

        if(dayOfTheWeek < 0)
        {
            // Wraps before the first day: from 0, previous gives 6.
            dayOfTheWeek = 6;
        }

        dailyScheduling = weeklyScheduling.get(dayOfTheWeek);

        updateUI();
    }

    private void updateUI()
    {
        // Order matters: the adapter is built over the itemList field, so the list must be rebuilt
        // first or the view would show the previous day's rows.
        initListItems();
        initListView();

        textViewTitle.setText(DailyScheduling.getNameOfTheDay(dayOfTheWeek));
    }

    public void initListView()
    {
        ListView listViewScheduling = (ListView) findViewById(R.id.listViewScheduling);

        // A new adapter is created on every update, and only the index key is bound by name, to
        // textViewIndex.
        adapter = new RelayDailySchedulingListAdapter
        (
                listViewScheduling.getContext(),
                itemList, R.layout.daily_scheduling_item,
                new String[] {"index"},
                new int[] {R.id.textViewIndex}
        );

        listViewScheduling.setAdapter(adapter);

        listViewScheduling.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Uses the stored index rather than the position, because a slot that failed in
                // initListItems is left out. If slot 1 fails, positions 0 and 1 map to slots 0 and
                // 2.
                int index = (Integer) itemList.get(position).get("index");
                // The action changes in place and only the tapped row's state view is repainted,
                // without rebuilding the list; the row layout must contain textViewState.
                dailyScheduling.getSchedule(index).getAction().rollState();
                TextView textViewState = (TextView) view.findViewById(R.id.textViewState);
                textViewState.setBackgroundColor(RelaySchedulerColorHelper.getColor(getBaseContext(), dailyScheduling.getSchedule(index).getAction()));
                textViewState.setTextColor(RelaySchedulerColorHelper.getInverseColor(getBaseContext(), dailyScheduling.getSchedule(index).getAction()));
                textViewState.setText(getRelayActionText(dailyScheduling.getSchedule(index).getAction()));
            }
        });
    }

    public void initListItems()
    {
        itemList = new ArrayList<HashMap<String, Object>>();

        for(int i = 0; i < dailyScheduling.size(); i++)
        {
            HashMap<String, Object> item;
            RelaySchedule schedule;

            try
            {
                schedule = dailyScheduling.getSchedule(i);

                item = new HashMap<String, Object>();
                // The slot's position in dailyScheduling, read back by the item click handler.
                item.put("index", i);
                item.put("timeSlot", schedule.getTimeSlot());
                item.put("from", schedule.getTimeSlot().getFrom());
                item.put("to", schedule.getTimeSlot().getTo());
                item.put("state", schedule.getAction());

                itemList.add(item);
            }
            catch(Exception e)
            {
                // A slot whose data cannot be read is logged and left out of the list.
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps action values 0, 1 and 2 to the off, on and auto strings; any other value gives null.
     */
    public String getRelayActionText(RelayScheduleAction relayScheduleAction)
    {
        switch(relayScheduleAction.getValue())
        {
            case 0:
                return getString(R.string.state_off);

            case 1:
                return getString(R.string.state_on);

            case 2:
                return getString(R.string.mode_auto);

            default:
                return null;
        }
    }
}
