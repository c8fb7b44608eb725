package it.resis.elios4you.activities.help;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.help.HelpManager;
import it.resis.elios4you.framework.utilities.DecompressFile;
import it.resis.elios4you.framework.versioning.VersionSignature;
import it.resis.elios4you.framework.webservices.updateservice.UpdateCheckResponse;
import it.resis.elios4you.framework.webservices.updateservice.UpdateService;
import it.resis.elios4you.framework.widget.StatusBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ActivityHelp extends BaseActivity
{
    // Aiuto integrato nell'apk
    public static final int USE_INTERNAL_HELP = 1;
    // Aiuto reperito da internet
    public static final int USE_EXTERNAL_HELP = 2;
    // Determina sorgente aiuto utilizzata (default interno all'apk)
    public static int helpSource = ActivityHelp.USE_INTERNAL_HELP;

    private WebView webViewHelp;
    private AlertDialog.Builder alertDialog;
    private ProgressDialog progressDialog;
    private volatile boolean showAlert;
    private String installedHelpVersion;
    private String updatedHelpVersion;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Imposta la vista
        setContentView(R.layout.activity_help);

        // Imposta il titolo
        StatusBar statusBar = (StatusBar)findViewById(R.id.statusBar);
        statusBar.setTitle(getString(R.string.activity_help_title));

        // Recupera il controllo
        webViewHelp = (WebView)findViewById(R.id.webViewHelp);

        // Recupera le versioni disponibili
        installedHelpVersion = HelpManager.getInstalledHelpVersion();
        updatedHelpVersion = HelpManager.getUpdatedHelpVersion();

        // Verifica se vi sono aggiornamenti disponibili
        int helpVersionCheck = 0;

        try
        {
            // Controlla la versione dell'help installata
            if (installedHelpVersion == null)
                // Help non installato
                helpVersionCheck = 1;
            else
            {
                // Esiste un help aggiornato?
                if (updatedHelpVersion != null)
                {
                    // Confronta le due versioni
                    VersionSignature v1 = new VersionSignature(updatedHelpVersion);
                    VersionSignature v2 = new VersionSignature(installedHelpVersion);

                    if (v1.IsGreaterThan(v2)) helpVersionCheck = 1;
                }
            }
        }
        catch (Exception e)
        {
            helpVersionCheck = 0;
        }

        // Dall'intent capisce se l'attività è stata chiamata per forzare l'aggiornamento dell'aiuto
        Intent intent = getIntent();
        if (intent.getStringExtra("FORCE_UPDATE") != null && intent.getStringExtra("FORCE_UPDATE").equals("1"))
        {
            // Chiama il task di aggiornamento in asincrono
            new UpdateHelpTask().execute(true);
        }
        else
        {
            // Se vi sono aggiornamenti procede con l'aggiornamento
            if (helpVersionCheck != 0)
            {
                // Esegue il task di aggiornamento in asincrono
                new UpdateHelpTask().execute(false);
            }
            else
            {
                // Effettua la gestione dell'intent per accedere all'aiuto
                manageHelpIntent();
            }
        }
    }

    private void manageHelpIntent()
    {
        // Recupera il contesto dall'intent
        Intent intent = getIntent();
        String helpContext = intent.getStringExtra("HELP_CONTEXT");

        // Costruisce l'URL di riferimento in base al contesto e alla lingua di sistema
        String language = "en";
        if (Locale.getDefault().getDisplayLanguage().equals("italiano")) language = "it";
        String filename = HelpManager.getHelpLocation() + "/" + language + "/" + helpContext + ".html";

        // Se il file esiste viene aperto nella WebView
        if (new File(filename).exists()) webViewHelp.loadUrl("file:///" + filename);
    }

    public void clickCancel(View view)
    {
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            if (alertDialog != null)
            {
                if (showAlert) alertDialog.show();
            }
        }
        catch (Exception ex)
        {
            finish();
        }
    }

    public static boolean showHelp(Context context, String helpContext)
    {
        if (helpSource == ActivityHelp.USE_INTERNAL_HELP)
        {
            Intent helpIntent = new Intent(context, ActivityHelp.class);
            helpIntent.putExtra("HELP_CONTEXT", helpContext);
            context.startActivity(helpIntent);
            return(true);
        }
        else
            return(false);
    }

    private class UpdateHelpTask extends AsyncTask<Boolean, Void, Boolean>
    {
        private boolean forced = false;
        //------------------------------------------------------------------------------
        // CONSTRUCTOR
        //------------------------------------------------------------------------------
        public UpdateHelpTask()
        {
            super();
        }
        //------------------------------------------------------------------------------
        // METHODS
        //------------------------------------------------------------------------------
        protected void onPreExecute()
        {
            super.onPreExecute();

            showAlert = false;
            progressDialog = ProgressDialog.show(ActivityHelp.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
        }

        protected Boolean doInBackground(Boolean... params)
        {
            try
            {
                this.forced = params[0];

                Thread.currentThread().setName("UpdateHelpTask");

                // Recupera il servizio di aggiornamento
                String signature = "SOLARAPP_HELP." + (installedHelpVersion == null ? "0.0.0" : installedHelpVersion);
                UpdateService updateService = new UpdateService(ActivityHelp.this);
                UpdateCheckResponse updateCheckResponse = updateService.updateAvailable(signature);

                // Se la chiamata è forzata o vi sono aggiornamenti nel server
                if (updateCheckResponse.isNeedUpdate() || forced)
                {
                    // Definisce il nome del file su disco
                    String filename = HelpManager.getHelpLocation() + "/" + "SOLARAPP_HELP.zip";

                    // Elimina la versione precedente
                    File helpZipFile = new File(filename);
                    if (helpZipFile.exists()) helpZipFile.delete();

                    // Scarica in memoria l'aggiornamento
                    byte[] data = updateService.downloadPackageToBytes(updateCheckResponse.getNewVersionSignature());

                    // Scarica su disco l'aggiornamento
                    FileOutputStream fileOutputStream = new FileOutputStream(helpZipFile, true);
                    try
                    {
                        fileOutputStream.write(data);
                        fileOutputStream.flush();
                    }
                    finally
                    {
                        fileOutputStream.close();
                    }

                    // Ha terminato lo scaricamento...estrae
                    DecompressFile decompressFile = new DecompressFile(helpZipFile.getAbsolutePath(), HelpManager.getHelpLocation() + "/");
                    decompressFile.unzip();

                    // Restituisce il risultato dell'operazione
                    return(true);
                }
                else
                {
                    // Nessun aggiornamento
                    return(false);
                }
            }
            catch (Exception e)
            {
                // Restituisce l'errore
                return(false);
            }
        }

        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // Chiude la finestra di dialogo
            progressDialog.dismiss();

            // Chiude l'attività se l'aggiornamento era forzato, altrimenti mostra l'aiuto
            if (forced)
            {
                finish();
            }
            else
            {
                manageHelpIntent();
            }
        }
    }

    public enum HelpVersionCheck
    {
        // Help non installato
        NOT_INSTALLED,
        // Impossibile determinare l'aggiornamento
        CANT_CHECK,
        // Help aggiornato
        UPDATED,
        // Help da aggiornare
        NEED_UPDATE
    }
}
