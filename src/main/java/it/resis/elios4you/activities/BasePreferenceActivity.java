/*
 * Gives preference screens the same lifecycle bookkeeping as BaseActivity: they register with
 * ActivitiesManager on create and unregister on destroy. On resume a screen finishes once the
 * application is disposed. On destroy it ends the process when exitApplicationOnDestroy is set.
 * There is no battery handling or brightness cache here.
 */
package it.resis.elios4you.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.framework.widget.StatusBar;

public class BasePreferenceActivity extends PreferenceActivity implements IApplicationActivity
{
	protected StatusBar statusBar;
	private boolean statusBarCheck = false;
	protected boolean exitApplicationOnDestroy = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Registra l'activity corrente
        ActivitiesManager.getInstance().addActivity(this);		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (Elios4youApplication.getInstance().isDisposed())
		{
			finish();
			return;
		}
		
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        
        // With no cached state, the brightness preference is written to the window on every
        // resume, even when nothing changed.
        if (Elios4youApplication.getInstance().getLocalSettings().getMaximizeLuminosity())
        {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        }
        else
        {
        	lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        getWindow().setAttributes(lp);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
        // Rimuove la activity da quelle in elenco
        ActivitiesManager.getInstance().removeActivity(this);		

		if (exitApplicationOnDestroy == true)
			 System.exit(0);
	}
	
	@Override
	public void setStatusBarTitle(CharSequence title)
	{
		setStatusBarTitle(title != null ? title.toString() : null);
	}
	
	@Override
    public void setStatusBarTitle(String title)
    {
		// A one-time lookup, as in BaseActivity, so a layout without the status bar is searched
		// only once.
		if (statusBar == null && statusBarCheck == false)
		{
			statusBarCheck = true;
			statusBar = (StatusBar)findViewById(R.id.statusBar);
		}
		
		statusBar.setTitle(title);
    }	
}
