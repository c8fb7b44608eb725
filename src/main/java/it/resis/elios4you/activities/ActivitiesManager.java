package it.resis.elios4you.activities;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the open screens: BaseActivity and BasePreferenceActivity register themselves in onCreate
 * and leave in onDestroy, so that the menu's Exit can close them all.
 */
public class ActivitiesManager
{
	private static ActivitiesManager instance = null;

	private final ArrayList<Activity> activities = new ArrayList<Activity>();

	private ActivitiesManager()
	{
	}

	public static synchronized ActivitiesManager getInstance()
	{
		if (instance == null) instance = new ActivitiesManager();
		return instance;
	}

	public synchronized void addActivity(Activity activity)
	{
		if (!activities.contains(activity)) activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity)
	{
		activities.remove(activity);
	}

	/**
	 * Finishes every registered activity except the caller, which finishes itself afterwards (the
	 * main menu's exit task). It may be called off the UI thread, so each finish is posted to it.
	 */
	public void finishActivities(Activity caller)
	{
		ArrayList<Activity> toFinish;
		synchronized (this)
		{
			toFinish = new ArrayList<Activity>(activities);
		}

		for (final Activity activity : toFinish)
		{
			if (activity == caller) continue;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					activity.finish();
				}
			});
		}
	}
}
