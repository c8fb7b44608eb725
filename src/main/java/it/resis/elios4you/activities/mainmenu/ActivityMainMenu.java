/*
 * Builds the application's main menu as a list of maps, each holding text, description, icon and
 * an action code. The list is rebuilt in onResume and handed to MainMenuAdapter. The item click
 * listener reads the clicked entry's action and starts the matching activity, the setup wizard or
 * a background task. Demo mode blocks some entries and diverts the wizard entry through
 * DemoModeTask, which switches demo mode off. ExitApplicationTask closes the application, either
 * from the Exit entry or when the activity is started with the "AUTO_EXECUTE" extra set to
 * "EXIT_APP".
 */
package it.resis.elios4you.activities.mainmenu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.ActivitiesManager;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.activities.backup.ActivityBackupMenu;
import it.resis.elios4you.activities.diagnostic.ActivityDiagnostic;
import it.resis.elios4you.activities.helpdesk.ActivityHelpDesk;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.redcap.ActivityRedCapSettings;
import it.resis.elios4you.activities.settings.application.ActivityApplicationSettings;
import it.resis.elios4you.activities.settings.installation.ActivityInstallationSettings;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.activities.update.ActivityUpdate;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiSelectType;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.widgets.navigationbar.NavigationBar;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMainMenu extends BaseActivity {

	/**
	 * Action codes stored under each entry's "action" key and matched by the switch in
	 * initListView. The switch dispatches on these values, so the cases it uses must stay
	 * distinct.
	 */
	public static final int MENU_PREFERENCES = 1;
	public static final int MENU_UPDATE = 2;
	public static final int MENU_EXIT = 3;
	public static final int MENU_INSTALLATION_SETTINGS = 4;
	public static final int MENU_CONFIGURATION_WIZARD = 5;
	public static final int MENU_DIAGNOSTIC = 6;
	public static final int MENU_HELP_DESK = 7;
	public static final int MENU_CLOUD = 8;
	public static final int MENU_REDCAP = 9;
	public static final int MENU_BACKUP_RESTORE = 10;
	public static final int MENU_INSTALLATION_WIZARD = 11;
	
	
	private NavigationBar navigationBar;
	/**
	 * Reused for every informational message. Each branch sets its message just before calling
	 * show(), which builds a new dialog from the builder's current state.
	 */
	private AlertDialog.Builder alertDialog;
	
	/**
	 * Menu entries (text, description, icon and action), shown in the
	 * list view through the MainMenuAdapter.
	 */
	private List< HashMap<String,Object> > itemList;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_menu);
		
		// Set up navigation bar
		navigationBar = (NavigationBar)this.findViewById(R.id.navigationBar);
		navigationBar.selectAndDisableButton(NavigationBar.NavigationAction.MENU);
		
		// Set up status bar title
		CharSequence title = getText(R.string.activity_main_menu_title);
		super.setStatusBarTitle(title);
		
		alertDialog = new AlertDialog.Builder(this);
		// The builder is shared by the informational dialogs here. The configuration-wizard branch
		// builds its own Yes/No dialog, so this positive button stays the only one.
		alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener() {
			     
	          public void onClick(DialogInterface dialog, int which) {
	               dialog.cancel();
	          }
		});
		
		// getStringExtra returns null when the extra is absent, hence the null check. Only the
		// value "EXIT_APP" triggers anything.
		String autoExecute = getIntent().getStringExtra("AUTO_EXECUTE");
    	if (autoExecute != null){
    		if (autoExecute.equals("EXIT_APP")){
    			// Close application
    			new ExitApplicationTask().execute();
    		}
    	}
	}
	
	@Override
	protected void onDestroy(){
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		
		// When this is the root activity of the task, go to the energy monitor
    	if (this.isTaskRoot()){
    		// When this activity is the task's root, the default back action would finish the last
    		// screen of the task. Here the energy monitor is opened instead.
    		Intent intent = new Intent(this, ActivityEnergyMonitor.class);
    		startActivity(intent);
    	} else {
    		// Default behavior
    		super.onBackPressed();
    	}
	}
	
	
	/**
	 * Expects itemList to be filled already; onResume calls initMenuItems just before this. The
	 * rows are filled by MainMenuAdapter.getView, which reads the "text", "description" and "icon"
	 * keys straight from the maps. The click listener indexes the same itemList by position, so
	 * rows and actions stay aligned.
	 */
	public void initListView() {
		ListView listViewMainMenu = (ListView) super.findViewById(R.id.listViewMainMenu);
		listViewMainMenu.setAdapter(new MainMenuAdapter(listViewMainMenu.getContext(),
				itemList, R.layout.activity_main_menu_item, new String[] {
				"name" }, new int[] { R.id.menuItemText }));

		listViewMainMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Peek-out which action to execute
				HashMap<String,Object> mapItem = itemList.get(position);
				// Every entry built in initMenuItems puts an Integer under "action", so the
				// unboxing in the switch always has a value. A code with no matching case does
				// nothing.
				Integer action = (Integer)mapItem.get("action");
				Intent intent;
				
				switch (action){
					case MENU_PREFERENCES:
						intent = new Intent(ActivityMainMenu.this.getBaseContext(), ActivityApplicationSettings.class);
						ActivityMainMenu.this.startActivity(intent);
						break;
					case MENU_EXIT:
						// Close application
						new ExitApplicationTask().execute();
						break;
					case MENU_UPDATE:
						intent = new Intent(ActivityMainMenu.this.getBaseContext(), ActivityUpdate.class);
						ActivityMainMenu.this.startActivity(intent);
						break;
					case MENU_DIAGNOSTIC:
						// In demo mode the diagnostic screen is not opened; the shared dialog
						// explains that demo mode is active. The help desk branch below follows
						// the same rule.
						if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()==true){
							alertDialog.setMessage(getText(R.string.activity_settings_application_demo_mode_active));
							alertDialog.show();
						} else {
								intent = new Intent(ActivityMainMenu.this.getBaseContext(), ActivityDiagnostic.class);
								ActivityMainMenu.this.startActivity(intent);
						}
						break;
					case MENU_HELP_DESK:
						if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()==true){
							alertDialog.setMessage(getText(R.string.activity_settings_application_demo_mode_active));
							alertDialog.show();
						} else {
								intent = new Intent(ActivityMainMenu.this.getBaseContext(), ActivityHelpDesk.class);
								ActivityMainMenu.this.startActivity(intent);
						}
						break;
					case MENU_INSTALLATION_SETTINGS:
						// The installation settings open when demo mode is on, or when the device
						// configuration reports it is up to date. Outside demo mode with a stale
						// configuration, the user is told to wait. The return leaves the listener
						// just as break would.
						if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()==false && 
						    DeviceManager.getDeviceConfiguration().isUpdated()==false){
							alertDialog.setMessage(getString(R.string.activity_settings_installation_wait_for_device));
							alertDialog.show();
							return;
						} else {
							intent = new Intent(ActivityMainMenu.this.getBaseContext(), ActivityInstallationSettings.class);
							ActivityMainMenu.this.startActivity(intent);
						}
						break;
					case MENU_REDCAP:
						intent = new Intent(ActivityMainMenu.this.getBaseContext(), ActivityRedCapSettings.class);
						ActivityMainMenu.this.startActivity(intent);
						break;
					case MENU_CONFIGURATION_WIZARD:{
						// In demo mode the wizard is not started directly. A Yes/No dialog asks to
						// leave demo mode. Yes runs DemoModeTask with false, and its onPostExecute
						// then starts the wizard. No passes a null listener, so the dialog just
						// closes.
						if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()==true){
							// Disable demo mode
							AlertDialog.Builder wizardDialog = new AlertDialog.Builder(ActivityMainMenu.this);
							wizardDialog.setMessage(getText(R.string.activity_settings_application_demo_mode_deactive));
							wizardDialog.setPositiveButton(getString(R.string.activity_dialog_yes),  new DialogInterface.OnClickListener() {
							     
						          public void onClick(DialogInterface dialog, int which) {
						        		new DemoModeTask().execute(false);
						          }
							});
							wizardDialog.setNegativeButton(getString(R.string.activity_dialog_no),  null);
							wizardDialog.show();
						} else {
							// Start wizard
							startWizard();
						}
					}
					break;	
					case MENU_BACKUP_RESTORE:
						intent = new Intent(ActivityMainMenu.this.getBaseContext(), ActivityBackupMenu.class);
						ActivityMainMenu.this.startActivity(intent);
						break;
					// Starts the wizard directly, with no demo-mode check, unlike
					// MENU_CONFIGURATION_WIZARD.
					case MENU_INSTALLATION_WIZARD:
						startWizard();
						break;
				}
			}
		});
	}
	
	private void startWizard(){
		// Opens the wizard at its first step, WizardE4UWiFiSelectType, with a fresh
		// WizardConfiguration each time.
		WizardActivity.startWizard(this, WizardE4UWiFiSelectType.class, new WizardConfiguration());
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Repeated on every resume, not only in onCreate, so the MENU button stays selected and
		// disabled when the user comes back to this screen.
		navigationBar.selectAndDisableButton(NavigationBar.NavigationAction.MENU);

		// Prepare items
		initMenuItems();
		
		// Fill list view
		initListView();
	}

	/**
	 * Rebuilds itemList from scratch, so a change to the RedCap visibility setting shows up the
	 * next time the activity resumes. Entries are added in display order. For example, with RedCap
	 * hidden, Update is at position 3 and Exit at position 7; with RedCap shown, both move down by
	 * one. The click handler reads the action from the map rather than from the position, so this
	 * shift is harmless.
	 */
	public void initMenuItems() {
		
		HashMap<String,Object> mapItem;
		itemList = new ArrayList< HashMap<String,Object> >();
		
		// Configuration wizard
		mapItem = new HashMap<String,Object>();
		mapItem.put("text", getText(R.string.activity_main_menu_install_wizard_title));
		mapItem.put("description", getText(R.string.activity_main_menu_install_wizard_description));
		mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_wizard)));
		mapItem.put("action", MENU_CONFIGURATION_WIZARD);
		itemList.add(mapItem);
		
		// E4U Configuration
		mapItem = new HashMap<String,Object>();
		mapItem.put("text", getText(R.string.activity_main_menu_implant_configuration_title));
		mapItem.put("description", getText(R.string.activity_main_menu_implant_configuration_description));
		mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_implant_settings)));
		mapItem.put("action", MENU_INSTALLATION_SETTINGS);
		itemList.add(mapItem);
			
		// Application configuration
		mapItem = new HashMap<String,Object>();
		mapItem.put("text", getText(R.string.activity_main_menu_app_configuration_title));
		mapItem.put("description", getText(R.string.activity_main_menu_app_configuration_description));
		mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_application_settings)));
		mapItem.put("action", MENU_PREFERENCES);
		itemList.add(mapItem);
															
		// RedCap settings
		if (Elios4youApplication.getInstance().getLocalSettings().getRedCapMenuVisible() == true){
			// Add also RedCap menu
			mapItem = new HashMap<String,Object>();
			// Added only when the RedCap menu setting is enabled.
			mapItem.put("text", getText(R.string.redcap_settings_title));
			mapItem.put("description", getText(R.string.redcap_settings_summary));
			mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_redcap)));
			mapItem.put("action", MENU_REDCAP);
			itemList.add(mapItem);
		}
		
		// Update
		mapItem = new HashMap<String,Object>();
		mapItem.put("text", getText(R.string.activity_main_menu_update_title));
		mapItem.put("description", getText(R.string.activity_main_menu_update_description));
		mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_update)));
		mapItem.put("action", MENU_UPDATE);
		itemList.add(mapItem);
					
		// Backup and restore
		mapItem = new HashMap<String, Object>();
		mapItem.put("text", getText(R.string.activity_main_menu_backup_title));
		mapItem.put("description", getText(R.string.activity_main_menu_backup_description));
		mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_backup)));
		mapItem.put("action", MENU_BACKUP_RESTORE);
		itemList.add(mapItem);

		// Diagnostic
		mapItem = new HashMap<String, Object>();
		mapItem.put("text", getText(R.string.activity_main_menu_diagnostic_title));
		mapItem.put("description",getText(R.string.activity_main_menu_diagnostic_description));
		mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_diagnostic)));
		mapItem.put("action", MENU_DIAGNOSTIC);
		itemList.add(mapItem);
					
		// Help desk
		mapItem = new HashMap<String, Object>();
		mapItem.put("text", getText(R.string.activity_main_menu_helpdesk_title));
		mapItem.put("description",getText(R.string.activity_main_menu_helpdesk_description));
		mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_helpdesk)));
		mapItem.put("action", MENU_HELP_DESK);
		itemList.add(mapItem);

		// Exit
		mapItem = new HashMap<String, Object>();
		mapItem.put("text", getText(R.string.activity_main_menu_exit_title));
		mapItem.put("description",getText(R.string.activity_main_menu_exit_description));
		mapItem.put("icon", new PictureDrawable(SvgCache.getCachedSvgPicture(getResources(), R.raw.mnu_icon_exit)));
		mapItem.put("action", MENU_EXIT);
		itemList.add(mapItem);		
	}
	
	
	/**
	 * Applies the demo mode state passed as params[0]. It writes the setting, mirrors it into the
	 * global dataset and restarts the remote device. On the UI thread it then reloads the
	 * configuration, flags the analysis view for an update and opens the wizard.
	 */
	public class DemoModeTask extends AsyncTask<Boolean, Void, Void>{
		
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute(){
			// The progress dialog created here is dismissed in onPostExecute, after the background
			// work.
			progressDialog = ProgressDialog.show(ActivityMainMenu.this, 
												 getText(R.string.activity_dialog_generic_title),
												 getText(R.string.activity_dialog_message_wait), true);
		}
		
		@Override
		protected Void doInBackground(Boolean... params) {
			// Set demo mode status		 
			Elios4youApplication.getInstance().getLocalSettings().setDemoModeEnabled(params[0]);
			
			// Update global dataset
			GlobalDataSet globalDataSet = GlobalDataSet.getInstance();
			// Keeps the global dataset's "demoMode" property in step with the setting written just
			// above.
			globalDataSet.getDataSet().addProperty("demoMode", params[0]);			
			
			// Restart the remote device
			DeviceManager.stopRemoteDevice();
			try {
				// The device is restarted after being stopped, so it starts with the new mode. A
				// failure in startRemoteDevice or clearDataCollectors is only printed.
				// onPostExecute still runs and the wizard still opens.
				DeviceManager.startRemoteDevice();
				DeviceManager.getRemoteDevice().clearDataCollectors();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void dummy) {
			// Invalidate older configuration
			if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()==false){
				// Re-reads the setting instead of using the task parameter. Only when demo mode
				// ends up off is the cached device configuration invalidated and
				// ActivityStartupCheck asked to choose the right activity.
				DeviceManager.getDeviceConfiguration().invalidate();
				
				ActivityStartupCheck.activateCorrectActivity(ActivityMainMenu.this);
			}
			
			// Updates views
			ActivityAnalysis.updateViewRequest = true;
			// Terminate progress dialog
			progressDialog.dismiss();
			// Start wizard
			startWizard();
		}
	}
	
	
	/**
	 * Closes the application in three steps. First it sets exitApplicationOnDestroy and shows a
	 * progress dialog. Then, in the background, it disposes the application, finishes the open
	 * activities and waits 1.5 s. Finally it dismisses the dialog and finishes this activity,
	 * which triggers onDestroy with the flag already set.
	 */
	private class ExitApplicationTask extends AsyncTask<Void, Void, Void>{
		
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Mark the activity so that the application exits when it is destroyed
			ActivityMainMenu.this.exitApplicationOnDestroy=true;
			progressDialog = ProgressDialog.show(ActivityMainMenu.this, 
												 getText(R.string.activity_dialog_generic_title),
												 getText(R.string.activity_dialog_exit_application), true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Dispose application and prepare for exit
				Elios4youApplication.getInstance().dispose();	
				// Finish the open activities
				ActivitiesManager.getInstance().finishActivities(ActivityMainMenu.this);
				// Any exception, including an interrupted sleep, is swallowed so that
				// onPostExecute still runs and the activity is finished.
				Thread.sleep(1500);								
			} catch (Exception dummy){}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Terminate progress dialog
			progressDialog.dismiss();
			
			// Terminate current activity (main)
			ActivityMainMenu.this.finish();
		}
	}
}
