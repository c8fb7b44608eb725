package it.resis.elios4you.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.devices.IConfigurationReader;
import it.resis.elios4you.framework.devices.IConfigurationWriter;
import it.resis.elios4you.framework.devices.IDynamicConfiguration;

/**
 * Base for screens that read a device configuration, let the user edit it and write it back.
 * Subclasses copy the UI into the configuration in updateConfiguration and refresh the UI in
 * updateUI.
 */
public abstract class ActivityConfigurationEditor extends BaseActivity 
{
	private ProgressDialog progressDialog;
	private AlertDialog.Builder alertDialog;
	protected IDynamicConfiguration configuration;

	public ActivityConfigurationEditor()
	{
		super();
	}
	
	protected IDynamicConfiguration getConfiguration()
	{
		return configuration;
	}
	
	/**
	 * Restituisce il ConfigurationReader che effettuerà la lettura della configurazione
	 */
	protected abstract IConfigurationReader getConfigurationReader();
	
	/**
	 * Restituisce il ConfigurationWriter che effettuerà la scrittura della configurazione
	 */
	protected abstract IConfigurationWriter getConfigurationWriter();

	/**
	 * Legge la configurazione dal dispositivo
	 */
	protected void readConfiguration()
	{
	    // A new task is created on every call because an AsyncTask instance can run only once.
	    // This is also what lets the retry button run again.
	    ReadConfiguration readTask = new ReadConfiguration();
	    readTask.execute(getConfiguration());
	}

	/**
	 * Scrive la configurazione sul dispositivo
	 */
	protected void writeConfiguration()
	{
	    WriteConfiguration writeTask = new WriteConfiguration();
	    writeTask.execute(getConfiguration());
	}

	/**
	 * Aggiorna la configurazione prima della scrittura
	 */
	protected abstract void updateConfiguration();
	
	/**
	 * Esegue altre azioni necessarie al completemento del salvataggio
	 */
	public abstract void doActionOnConfigurationWrite(boolean success);
	
	/**
	 * Aggiorna l'interfaccia utente a fronte di variazioni della configurazione
	 */
	protected abstract void updateUI();
	
	/**
	 * Clic sul pulsante Ok per la scrittura della configurazione
	 */
	public void clickOk(View view)
	{
		// The edited values must be copied into the configuration before the write starts, because
		// the task writes whatever the configuration holds.
		updateConfiguration();
		writeConfiguration();
	}
	
	/**
	 * Clic sul pulsante Annulla per l'uscita senza salvataggio
	 */
	public void clickCancel(View view)
	{
		finish();
	}
	
	/**
	 * AsyncTask per eseguire la lettura della configurazione in modalità asincrona.
	 */
	private class ReadConfiguration extends AsyncTask<IDynamicConfiguration, Void, Boolean>
	{
		@Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Indeterminate wait dialog. onPostExecute dismisses it whatever the result.
            progressDialog = ProgressDialog.show(ActivityConfigurationEditor.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
        }		
		
		/**
		 * Runs off the UI thread. A ConfigurationException maps to false; other exceptions are not
		 * caught here.
		 */
		@Override
		protected Boolean doInBackground(IDynamicConfiguration... params)
		{
			try
			{
				// Se l'operazione di lettura va a buon fine ritorna true
			    params[0].read();
				return true;
			} 
			catch (ConfigurationException e)
			{
			}
			
			return false;
		}
		
		@Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The dialog is not cancelable, so the user must either retry, which starts a fresh
            // read, or give up, which closes the activity.
            if (!result)
            {
				alertDialog = new AlertDialog.Builder(ActivityConfigurationEditor.this);
	    		alertDialog.setCancelable(false);
	    		alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
	    		
	    		alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
	    		{
	                @Override
	                public void onClick(DialogInterface dialog, int which)        
	                {
	                    readConfiguration();
	                }
	            });

	    		alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
	    		{
	                @Override
	                public void onClick(DialogInterface dialog, int which)        
	                {
	                    finish();
	                }
	            });
				
	    		alertDialog.show();            	
            }
            else
            {
            	// Aggiorna l'interfaccia utente con i dati letti
                updateUI();
            }
        }
	}

	/**
	 * AsyncTask per eseguire la scrittura della configurazione in modalità asincrona.
	 */
	private class WriteConfiguration extends AsyncTask<IDynamicConfiguration, Void, Integer>
	{
		@Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ActivityConfigurationEditor.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
        }		
		
		@Override
		protected Integer doInBackground(IDynamicConfiguration... params)
		{
			try
			{
			    // Any negative value counts as failure, and -1 is also returned below for a
			    // ConfigurationException.
			    return params[0].write(true);
			} 
			catch (ConfigurationException e)
			{
			}
			
			// In caso di eccezione restituisce -1 per indicare errore
			return -1;
		}
		
		@Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();
            
            // Only negative results offer a retry. A result of 0 reaches
            // doActionOnConfigurationWrite as false, and a positive result as true.
            if (result < 0)
            {
				alertDialog = new AlertDialog.Builder(ActivityConfigurationEditor.this);
	    		alertDialog.setCancelable(false);
	    		alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
	    		
	    		alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
	    		{
	                @Override
	                public void onClick(DialogInterface dialog, int which)        
	                {
	                    writeConfiguration();
	                }
	            });

	    		alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
	    		{
	                @Override
	                public void onClick(DialogInterface dialog, int which)        
	                {
	                    finish();
	                }
	            });
				
	    		alertDialog.show();
            }
            else
            {
                // Consente alle classi derivate di eseguire altre operazioni al termine della scrittura
            	doActionOnConfigurationWrite(result > 0);
            }
        }
	}
}
