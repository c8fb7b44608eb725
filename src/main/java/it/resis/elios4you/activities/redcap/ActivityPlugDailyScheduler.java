/*
 * Edits one day of a relay weekly schedule received through the launching intent, listing each
 * time slot of that day in rows whose action rolls to the next state when tapped. The weekly
 * schedule object is kept for the activity's life, while dailyScheduling points at the day
 * selected by dayOfTheWeek; the previous and next buttons wrap that index across 0 to 6 and fetch
 * the day again. Every change ends in updateUI, which rebuilds the item maps, a fresh adapter and
 * the day title. Copy and paste go through an in-memory clipboard list, and OK hands the edited
 * weekly schedule back to ActivityPlugWeeklyScheduler.
 */
package it.resis.elios4you.activities.redcap;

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

public class ActivityPlugDailyScheduler extends BaseActivity {

	public static final String TAG = "ActivityRelayDailyScheduling";
	private RelayWeeklyScheduling weeklyScheduling;
	private RelayDailyScheduling dailyScheduling;
	/**
	 * Index 0 to 6 into weeklyScheduling; clickNext and clickPrevious keep it in that range, and
	 * it also picks the title through DailyScheduling.getNameOfTheDay.
	 */
	private int dayOfTheWeek;

	private TextView textViewTitle;
	private PlugDailySchedulingListAdapter adapter;
	private List<HashMap<String, Object>> itemList;
	/**
	 * Null until the first copy, so a paste before that does nothing; it survives day changes,
	 * which lets one day be copied and pasted into another.
	 */
	private ArrayList<Schedule<RelayScheduleAction>> clipboard;

	private PlugSchedulerPopUpDialogHelper plugSchedulerPopUpDialogHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_relay_switch_daily_scheduling);

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);

		Intent intent = getIntent();
		// The weekly_scheduling extra must be present because it is dereferenced at once; the day
		// index defaults to 0 when its extra is absent.
		weeklyScheduling = (RelayWeeklyScheduling) intent.getParcelableExtra("weekly_scheduling");
		dayOfTheWeek = intent.getIntExtra("dayOfTheWeek", 0);
		dailyScheduling = weeklyScheduling.get(dayOfTheWeek);

		// Runs after textViewTitle and dailyScheduling are set, since updateUI uses both.
		updateUI();

		// Set the svg icons
		ImageButton imageButtonPrevious = (ImageButton) findViewById(R.id.buttonPrevious);
		SystemUtilities.setImageViewLayerType(imageButtonPrevious);
		imageButtonPrevious.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.icon_previous, Color.BLACK,
				getResources().getColor(R.color.text_color)));

		ImageButton imageButtonNext = (ImageButton) findViewById(R.id.buttonNext);
		SystemUtilities.setImageViewLayerType(imageButtonNext);
		imageButtonNext.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.icon_next, Color.BLACK,
				getResources().getColor(R.color.text_color)));
		
		ImageButton buttonMenu = (ImageButton) findViewById(R.id.buttonMenu);
		SystemUtilities.setImageViewLayerType(buttonMenu);
		buttonMenu.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.context_menu, Color.BLACK,
				getResources().getColor(R.color.text_color)));
		
		plugSchedulerPopUpDialogHelper = new PlugSchedulerPopUpDialogHelper();
		// Menu choices OFF, ON and AUTO map to action values 0, 1 and 2, the same values
		// getRelayActionText turns into labels.
		plugSchedulerPopUpDialogHelper.setOnDialogClickListener(new PopUpDialogHelper.OnDialogClickListener() {
			
			@Override
			public void OnDialogClick(int itemId) {
				switch(itemId){
				case PlugSchedulerPopUpDialogHelper.SELECTION_OFF:
					setAllState(0);
					break;
				case PlugSchedulerPopUpDialogHelper.SELECTION_ON:
					setAllState(1);
					break;
				case PlugSchedulerPopUpDialogHelper.SELECTION_AUTO:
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
	 * Replaces the clipboard with the shown day's schedules in slot order; it does the same as
	 * copyCurrentDay, which the menu calls.
	 */
	public void clickCopy(View view) {
		clipboard = new ArrayList<Schedule<RelayScheduleAction>>();
		RelayDailyScheduling ds = weeklyScheduling.get(dayOfTheWeek);
		for(int i=0; i<ds.size(); i++){
			clipboard.add(ds.getSchedule(i));
		}
	}
	
	/**
	 * Clears the shown day before adding each clipboard schedule, so the day is replaced rather
	 * than merged; schedules it rejects are dropped, leaving fewer slots than were copied.
	 */
	public void clickPaste(View view) {
		if( clipboard == null )
			return;
		
		dailyScheduling.clear();
		for(int i=0; i<clipboard.size(); i++){
			try {
				dailyScheduling.addSchedule(clipboard.get(i));
			} catch (InvalidSchedulingException e) {
				// Schedules that cannot be added are skipped
			}
		}
		updateUI();
	}
	
	public void clickMenu(View view) {
		plugSchedulerPopUpDialogHelper.show(this, R.layout.dialog_relay_scheduler);
	}
	
	public void copyCurrentDay() {
		clipboard = new ArrayList<Schedule<RelayScheduleAction>>();
		RelayDailyScheduling ds = weeklyScheduling.get(dayOfTheWeek);
		for(int i=0; i<ds.size(); i++){
			clipboard.add(ds.getSchedule(i));
		}
	}
	
	public void pasteCurrentDay() {
		if( clipboard == null )
			return;
		
		dailyScheduling.clear();
		for(int i=0; i<clipboard.size(); i++){
			try {
				dailyScheduling.addSchedule(clipboard.get(i));
			} catch (InvalidSchedulingException e) {
				// Schedules that cannot be added are skipped
			}
		}
		updateUI();
	}
	
	/**
	 * Gives every slot of the shown day one action, e.g. AUTO sets value 2 in each row, then
	 * redraws the list.
	 */
	private void setAllState(int relayState) {

		for (int i = 0; i < dailyScheduling.size(); i++) {
			dailyScheduling.getSchedule(i).setAction(new RelayScheduleAction(relayState));
		}

		updateUI();
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP brings back the weekly scheduler already on the stack, removing
	 * this screen above it, and passes the edited schedule under relay_weekly_scheduling.
	 */
	public void clickOk(View view) {
		Intent intent = new Intent(this, ActivityPlugWeeklyScheduler.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("relay_weekly_scheduling", weeklyScheduling);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns the same way but without any extra, so edits made here are not passed back.
	 */
	public void clickCancel(View view) {
		Intent intent = new Intent(this, ActivityPlugWeeklyScheduler.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	public void clickNext(View view) {
		// Steps forward with wrap-around, e.g. 5 becomes 6 and 6 becomes 0.
		dayOfTheWeek++;
		if (dayOfTheWeek > 6) {
			dayOfTheWeek = 0;
		}

		dailyScheduling = weeklyScheduling.get(dayOfTheWeek);

		updateUI();
	}

	public void clickPrevious(View view) {
		// Steps back with wrap-around, e.g. 0 becomes 6.
		dayOfTheWeek--;
		if (dayOfTheWeek < 0) {
			dayOfTheWeek = 6;
		}

		dailyScheduling = weeklyScheduling.get(dayOfTheWeek);

		updateUI();
	}

	/**
	 * initListItems must run before initListView, because the new adapter is built over the
	 * itemList it creates.
	 */
	private void updateUI() {

		// Init the list items and show the listView
		initListItems();

		// Create the listView
		initListView();

		// Set title text
		textViewTitle.setText(DailyScheduling.getNameOfTheDay(dayOfTheWeek));
	}

	/**
	 * Creates a new adapter over the current itemList on each call and sets the row click listener
	 * again.
	 */
	public void initListView() {

		ListView listView = (ListView) findViewById(R.id.listViewScheduling);

		adapter = new PlugDailySchedulingListAdapter(listView.getContext(), itemList, R.layout.daily_scheduling_item, new String[] {
				"index" }, new int[] { R.id.textViewIndex });

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row's stored index selects the schedule, so it still points at the right
				// slot even if initListItems left out a row that threw.
				int index = (Integer) itemList.get(position).get("index");

				// Roll to the next state
				dailyScheduling.getSchedule(index).getAction().rollState();

				// Set the textView with the current action state
				TextView textViewState = (TextView) view.findViewById(R.id.textViewState);

				// Only the tapped row's view is refreshed instead of rebuilding the list; its
				// background, inverse text colour and label all follow the new action.
				textViewState.setBackgroundColor(PlugSchedulerColorHelper
						.getColor(getBaseContext(), dailyScheduling.getSchedule(index).getAction()));
				textViewState.setTextColor(PlugSchedulerColorHelper.getInverseColor(getBaseContext(), dailyScheduling.getSchedule(index)
						.getAction()));

				textViewState
						.setText(getRelayActionText(dailyScheduling.getSchedule(index).getAction()));

			}
		});

	}

	/**
	 * Builds one map per slot with its index, time slot, start, end and action; a slot that throws
	 * while being read is logged and left out of the list.
	 */
	public void initListItems() {

		itemList = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < dailyScheduling.size(); i++) {
			try {

				RelaySchedule schedule = dailyScheduling.getSchedule(i);

				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("index", i);
				hm.put("timeSlot", schedule.getTimeSlot());
				hm.put("from", schedule.getTimeSlot().getFrom());
				hm.put("to", schedule.getTimeSlot().getTo());
				hm.put("state", schedule.getAction());
				itemList.add(hm);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps action value 0, 1 or 2 to the off, on or auto string; any other value yields null.
	 */
	public String getRelayActionText(RelayScheduleAction relayAction) {

		switch (relayAction.getValue()) {
		case 0:
			return getString(R.string.state_off);
		case 1:
			return getString(R.string.state_on);
		case 2:
			return getString(R.string.mode_auto);
		}

		return null;
	}

}
