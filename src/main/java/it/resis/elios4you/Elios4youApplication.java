package it.resis.elios4you;

import android.app.Application;
import android.os.Environment;

import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.help.HelpManager;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.utilities.ConfigurationLoader;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.wifi.WiFiSettings;

import java.io.File;

/**
 * Application singleton. The constructor publishes the instance, so static helpers such as
 * getApplicationStorageFolder can reach the context.
 */
public class Elios4youApplication extends Application
{
	private static Elios4youApplication instance;
	private LocalSettings localSettings;
	private boolean disposed = false;
	
	public Elios4youApplication()
	{
		// Imposta un riferimento statico all'applicazione
		instance = this;
	}
	
	public static Elios4youApplication getInstance()
	{
		if (instance == null)
		{
			synchronized (Elios4youApplication.class)
			{
				if (instance == null)
					instance = new Elios4youApplication();
			}
		}			
		
		return instance;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Impostazioni applicazione
		// Indica che il dispositivo non è ancora stato verificato
		getLocalSettings().setDeviceCheckPassed(false);
	
		// Inizializza il logger
		LogBridge.setBaseLocation(getApplicationStorageFolder());
		LogBridge.enableDiskWriting(0L);
		
		// caricamento del file di configurazione.
		
		// check if the file exists on SD card
		try
		{
			// The preset on external storage is loaded first and the raw-resource preset after it.
			// Each load only prints its failure, so a missing file never stops startup.
			ConfigurationLoader config = new ConfigurationLoader();
			config.open(getApplicationStorageFolder() + "/configuration_preset.dat");
			config.loadAll(getApplicationContext());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// load the configuration from the raw file
		try
		{
			ConfigurationLoader config = new ConfigurationLoader();
			config.open(ConfigurationLoader.getStreamFromRawResource(getApplicationContext(), "configuration_preset"));
			config.loadAll(getApplicationContext());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Sistema il path del sistema di aiuto
        HelpManager.setLocation(getApplicationStorageFolder());		
		
		// Accede al database (lo crea)
		DataBase.getInstance();
		
		// Recupera il dataset globale e aggiungevi la proprietà "demoMode".
		GlobalDataSet.getInstance().getDataSet().addProperty("demoMode", getLocalSettings().getDemoModeEnabled());
		
		// if the installation wizard has been completed & the connection configuration has not been imported yet, then
		// import the parameters to the new centralized storage
		if (getLocalSettings().getInstallationWizardComplete() && getLocalSettings().isConnectionConfigurationNeedImport())
		{
			// Runs only once the wizard is complete. The import flag is cleared at the end of this
			// block, so later starts skip it.
			ConnectionConfiguration config = new ConnectionConfiguration();
			WiFiSettings settings = new WiFiSettings();
			
			// load the wifi settings
			settings.load(getApplicationContext());
			
			config.setStaticAddress(settings.getRemoteDeviceAddress());
			config.setDevicePort(Integer.parseInt(ConnectionConfiguration.getPreset(this, "devicePort", "5001")));
			config.setUseStaticIp(settings.getUseStaticIp());
			// Connection type 1 means direct mode; any other value means not direct.
			config.setDirectMode(settings.getConnectionType() == 1);
			config.setDirectModeAddress(ConnectionConfiguration.getPreset(this, "directModeAddress", "192.168.1.1"));
			config.setWifiSSID(settings.getSSID());
			config.setWifiBSSID(settings.getBSSID());
			config.setConnServiceAddress(ConnectionConfiguration.getPreset(this, "connServiceAddress", "relay-service.example"));
			config.setConnServicePort(Integer.parseInt(ConnectionConfiguration.getPreset(this, "connServicePort", "1433")));
			
			// A relay mode other than 0, 1 or 2 leaves the relay mode unset.
			switch (settings.getRelayConnectionMode()) 
			{
				case 0:
					config.setRelayMode(ConnectionConfiguration.RELAY_MODE_OFF);
				break;
				case 1:
					config.setRelayMode(ConnectionConfiguration.RELAY_MODE_ON);
				break;
				case 2:
					config.setRelayMode(ConnectionConfiguration.RELAY_MODE_AUTO);
				break;
			}
			
			config.setSecurityPin(settings.getDeviceCheckPin());
			// Quotes are stripped before the prefix is added, e.g. a stored "\"123\"" becomes
			// "E4U-123".
			config.setDeviceIdentity("E4U-" + settings.getSerialCode().replace("\"", ""));
			
			// save to the shared preferences
			config.saveToSharedPreferences(getApplicationContext());
			
			// mark the configuration as no more in need of import
			getLocalSettings().setConnectionConfigurationNeedImport(false);
		}
	
		// Abilita il log in USB
		LogBridge.setUsbLogEnabled(getLocalSettings().getUsbLogActive());
		
		// Inizializza il DeviceManager
		DeviceManager.initialize(getApplicationContext(), DataBase.getInstance(), getLocalSettings());
	}	
	
    /**
     * The flag is set before shutdown. Activities check isDisposed in onResume and finish
     * themselves.
     */
    public void dispose()
    {
        disposed = true;
        DeviceManager.dispose();
        DataBase.getInstance().close();
    }
    
    public boolean isDisposed()
    {
        return disposed;
    }	
	
	/**
	 * Returns the app_codename folder on external storage and creates it, with any parents, if it
	 * does not exist.
	 */
	public static String getApplicationStorageFolder()
	{
		// build the output file name
		File storageFolder = new File(Environment.getExternalStorageDirectory(), Elios4youApplication.getInstance().getApplicationContext().getString(R.string.app_codename));
		
		// if the destination path does not exists, the create it
		if (!storageFolder.exists())
			storageFolder.mkdirs();
		
		return storageFolder.getAbsolutePath();
	}
	
	/**
	 * Created lazily on first use, so onCreate can call it before anything else is set up.
	 */
	public LocalSettings getLocalSettings()
	{
		// se la classe LocalSettings non è stata inizializzata, inizializza
		if (localSettings == null)			
			localSettings = new LocalSettings(getApplicationContext());
		
		return localSettings;
	}
}
