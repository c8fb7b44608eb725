/*
 * Provides a bottom bar of four image buttons: monitor, analysis, menu and help. The constructor
 * reads two icon colours from styled attributes and then inflates the layout, and onFinishInflate
 * finds the buttons and attaches click handlers. The monitor, analysis and menu buttons each start
 * their activity through loadActivityByAction and then notify the registered listener. The help
 * button instead opens help for the hosting activity's context. The hosting screen calls
 * selectAndDisableButton to mark its own button, which tints the icons with the two parsed
 * colours.
 */
package it.resis.elios4you.widgets.navigationbar;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.IContextHelpActivity;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.activities.help.ActivityHelp;
import it.resis.elios4you.activities.mainmenu.ActivityMainMenu;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;

public class NavigationBar extends LinearLayout
{
    // Enums
	public enum NavigationAction { MONITOR,ANALYSIS,MENU,HELP }
    // Members
    private ImageButton imageViewMonitor;
    private ImageButton imageViewAnalysis;
    private ImageButton imageViewMenu;
    private ImageButton imageViewHelp;
    
    /**
     * Defaults used when the layout sets no colour: normalIconColor tints the enabled buttons and
     * selectedIconColor tints the current one.
     */
    private int normalIconColor = Color.WHITE;
    private int selectedIconColor = Color.BLACK;

    /**
     * Single listener slot; while it is null, navigation events are not reported.
     */
    private OnNavigationActionListener onNavigationActionListener = null;
    
    // Constructor
    public NavigationBar(Context context, AttributeSet attrs)
    {
    	super(context,attrs);

        // Parse attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);
        // The colours are read before inflating, so they are already set by the time
        // selectAndDisableButton can be called.
        parseAttributes(a);

    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// With attachToRoot true, the buttons become children of this bar, which lets
    	// onFinishInflate find them by id.
    	inflater.inflate(R.layout.ui_navigation_bar,this,true);
    }
    
    // Methods
    private void onNavigationAction(NavigationAction action)
	{
		 // Does nothing when no listener has been set.
		 if(onNavigationActionListener != null)
		 {
			 onNavigationActionListener.onNavigationActionChanged(action);
		 }
	}
    public void setOnNavigationAction(OnNavigationActionListener listener)
	{
		 // Replaces any earlier listener; passing null stops notifications.
		 onNavigationActionListener = listener;
	}
    
    // Private methods
    private void parseAttributes(TypedArray a)
    {
        // Indexes 0 and 1 are positions within the NavigationBar styleable array, so they follow
        // the order of its attributes. An attribute that is absent keeps the white or black
        // default.
        normalIconColor = a.getColor(0,normalIconColor);
        selectedIconColor = a.getColor(1,selectedIconColor);
        // Recycling hands the array back to the system, so it must not be read after this line.
        a.recycle();
    }
    
    // Overrides
    @Override
    protected void onFinishInflate()
    {
    	super.onFinishInflate();
    	
    	// Gestione bottone menu
		imageViewMenu = findViewById(R.id.buttonMenu);
        SystemUtilities.setImageViewLayerType(imageViewMenu);
		// For each of the three navigating buttons, the activity launch is requested before the
		// listener is told.
		imageViewMenu.setOnClickListener(new OnClickListener() 
		{
            @Override
			public void onClick(View v)
			{
				// Lancia activity menu
	    		loadActivityByAction(NavigationAction.MENU);
	    		
	    		// Notifica cambiamento di stato ai listener
	    		onNavigationAction(NavigationAction.MENU);
			}
		});
		
    	// Gestione bottone monitor
		imageViewMonitor = findViewById(R.id.buttonMonitor);
        SystemUtilities.setImageViewLayerType(imageViewMonitor);
		imageViewMonitor.setOnClickListener(new OnClickListener() 
		{
            @Override
			public void onClick(View v)
			{
				// Lancia activity monitor
	    		loadActivityByAction(NavigationAction.MONITOR);
	    		
	    		// Notifica cambiamento di stato ai listener
	    		onNavigationAction(NavigationAction.MONITOR);
			}
		});
		
    	// Gestione bottone andamenti
		imageViewAnalysis = findViewById(R.id.buttonAnalysis);
        SystemUtilities.setImageViewLayerType(imageViewAnalysis);
		imageViewAnalysis.setOnClickListener(new OnClickListener() 
		{
            @Override
			public void onClick(View v)
			{
	    		// Lancia activity andamenti
	    		loadActivityByAction(NavigationAction.ANALYSIS);
	    		
	    		// Notifica cambiamento di stato ai listener
	    		onNavigationAction(NavigationAction.ANALYSIS);
			}
		});
		
    	// Gestione bottone info
		imageViewHelp = findViewById(R.id.buttonHelp);
        SystemUtilities.setImageViewLayerType(imageViewHelp);
		imageViewHelp.setOnClickListener(new OnClickListener() 
		{
            @Override
			public void onClick(View v)
			{
				// This works only when the hosting context implements IContextHelpActivity.
				// Otherwise the cast throws, the catch ignores it, and the tap does nothing. This
				// button neither calls loadActivityByAction nor notifies the listener.
				try
				{
					// Mostra l'help del contesto corrente
					IContextHelpActivity contextActivity = (IContextHelpActivity)getContext();
					ActivityHelp.showHelp(getContext(),contextActivity.getHelpContext());
				} 
				catch (Exception e)
				{		
					// Don't do anything
				}
			}
		});
    }
    /**
     * Marks the current screen. Its button is disabled, so tapping it does nothing, and its icon
     * is drawn in selectedIconColor. The other three buttons are enabled and drawn in
     * normalIconColor. setPressed(false) clears any pressed state left by the tap that led here.
     * This needs onFinishInflate to have run, because the buttons are null before it.
     */
    public void selectAndDisableButton(NavigationAction action)
    {
        switch(action)
        {
            case MONITOR:
                // Disabilita bottone monitor
                imageViewMonitor.setPressed(false);
                imageViewMonitor.setEnabled(false);
                imageViewMonitor.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_home,-1,selectedIconColor));
                // Abilita altri bottoni
                imageViewAnalysis.setPressed(false);
                imageViewAnalysis.setEnabled(true);
                imageViewAnalysis.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_analysis,-1,normalIconColor));
                imageViewMenu.setPressed(false);
                imageViewMenu.setEnabled(true);
                imageViewMenu.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_menu,-1,normalIconColor));
                imageViewHelp.setPressed(false);
                imageViewHelp.setEnabled(true);
                imageViewHelp.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_help,-1,normalIconColor));
                break;
            case ANALYSIS:
                // Disabilita bottone andamenti
                imageViewAnalysis.setPressed(false);
                imageViewAnalysis.setEnabled(false);
                imageViewAnalysis.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_analysis,-1,selectedIconColor));
                // Abilita altri bottoni
                imageViewMonitor.setPressed(false);
                imageViewMonitor.setEnabled(true);
                imageViewMonitor.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_home,-1,normalIconColor));
                imageViewMenu.setPressed(false);
                imageViewMenu.setEnabled(true);
                imageViewMenu.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_menu,-1,normalIconColor));
                imageViewHelp.setPressed(false);
                imageViewHelp.setEnabled(true);
                imageViewHelp.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_help,-1,normalIconColor));
                break;
            case MENU:
                // Disabilita bottone menu
                imageViewMenu.setPressed(false);
                imageViewMenu.setEnabled(false);
                imageViewMenu.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_menu,-1,selectedIconColor));
                // Abilita altri bottoni
                imageViewMonitor.setPressed(false);
                imageViewMonitor.setEnabled(true);
                imageViewMonitor.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_home,-1,normalIconColor));
                imageViewAnalysis.setPressed(false);
                imageViewAnalysis.setEnabled(true);
                imageViewAnalysis.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_analysis,-1,normalIconColor));
                imageViewHelp.setPressed(false);
                imageViewHelp.setEnabled(true);
                imageViewHelp.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_help,-1,normalIconColor));
                break;
            case HELP:
                // Disabilita bottone help
                imageViewHelp.setPressed(false);
                imageViewHelp.setEnabled(false);
                imageViewHelp.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_help,-1,selectedIconColor));
                // Abilita altri bottoni
                imageViewMenu.setPressed(false);
                imageViewMenu.setEnabled(true);
                imageViewMenu.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_menu,-1,normalIconColor));
                imageViewMonitor.setPressed(false);
                imageViewMonitor.setEnabled(true);
                imageViewMonitor.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_home,-1,normalIconColor));
                imageViewAnalysis.setPressed(false);
                imageViewAnalysis.setEnabled(true);
                imageViewAnalysis.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.nb_analysis,-1,normalIconColor));
                break;
        }
    }
    /**
     * Picks the target class for the action. For MONITOR, the class is chosen at runtime by
     * ActivityStartupCheck. If no class results, nothing is started.
     */
    private void loadActivityByAction(NavigationAction action)
	{
    	// Activity da lanciare
		Class<?> activityType = null;
    	
	    switch(action)
	    {
			case MONITOR:
				activityType = ActivityStartupCheck.getCorrectActivityClass(getContext());
				break;
			case ANALYSIS:
				activityType = ActivityAnalysis.class;
				break;
			case MENU:
				activityType = ActivityMainMenu.class;
				break;
			case HELP:
				activityType = ActivityHelp.class;
				break;
	    }
		
		// Lancia l'activity specificata
		if(activityType != null)
		{
	    	Intent intent = new Intent(getContext(),activityType);
	    	// REORDER_TO_FRONT brings an existing instance of the activity in the task to the
	    	// front instead of creating another, so repeated taps do not stack copies.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	getContext().startActivity(intent);
		}
	}
}
