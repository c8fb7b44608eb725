/*
 * Collects a free-text request for the helpdesk and sends it with a bundle of diagnostics.
 * Pressing OK with a non-empty message starts SendRequestTask. Its onPreExecute reads the app,
 * user, phone and device details on the UI thread. doInBackground first uploads logs, phone
 * information, device log, configuration and diagnostics, the zipped database and the preferences
 * XML through sendDebugSession. The helpdesk message is sent only if that upload returns a session
 * id, and the message carries that id. onPostExecute then shows a success dialog that closes the
 * screen, or an error dialog that offers to run a new task.
 */
package it.resis.elios4you.activities.helpdesk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.diagnostic.FirmwareDiagnosticData;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.DeviceInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.utilities.CompressFile;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.webservices.maintenance.RawUploadSession;
import it.resis.elios4you.framework.webservices.maintenance.SendMessageToHelpdesk;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.Locale;

public class ActivitySendRequestToHelpdesk extends BaseActivity {
    
    /**
     * Bound in onCreate and read twice: by clickOk for the empty check, and by the task's
     * onPreExecute for the text that gets sent.
     */
    private EditText editTextRequestMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Carico il layout 
        setContentView(R.layout.activity_helpdesk_send_request);
        
        // view object
        editTextRequestMessage = (EditText) findViewById(R.id.editTextRequestMessage);
    }

    public void clickOk(View v) {
        boolean allFieldsFilled = true;

        // Trimming makes a message of only spaces or newlines count as empty, so it gets the
        // missing-field dialog instead of a send.
        if (editTextRequestMessage.getText().toString().trim().length() == 0) allFieldsFilled = false;
        // Se ho riempito tutti i campi
        if (allFieldsFilled)
            new SendRequestTask().execute();
        else {
            // Only OK or back dismisses this, and the typed text stays in place so the user can
            // complete it.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivitySendRequestToHelpdesk.this);
            alertDialog.setMessage(getText(R.string.activity_send_helpdesk_request_message_missing_field_emssage));
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);
            alertDialog.show();
        }
    }

    public void clickCancel(View v) {
        finish();
    }

    /**
     * An AsyncTask instance can execute once, so each retry builds a new SendRequestTask instead
     * of rerunning this one.
     */
    private class SendRequestTask extends AsyncTask<Void, Void, Boolean> {

        // Progress dialog window
        private ProgressDialog       progressDialog;
        // Alert Dialog (used to show completion or error messages)
        private AlertDialog.Builder  alertDialog;
        /**
         * These are filled in onPreExecute on the UI thread and read later by doInBackground, so
         * the view and the settings are read before the background work starts.
         */
        private String appVersion;
        private String appName;
        private String userName;
        private String userEMail;
        private String userPhone;
        private String locale;
        private String userDeviceInfo;
        private String userDeviceId;
        private String productDeviceInfo;
        private String productDeviceId;
        private String message;
        private String debugSessionId;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show the progress dialog box
            progressDialog = ProgressDialog.show(ActivitySendRequestToHelpdesk.this, getText(R.string.activity_dialog_generic_title), 
                    getText(R.string.activity_dialog_message_wait), true);
            
            // Get the app version (read from AndroidManifest.xml file)
            appVersion = "";
            appName = getResources().getString(R.string.app_name);
            try {
                // versionName comes from the installed package info. If the package can't be
                // found, the version is sent as "?" instead of empty.
                appVersion = getBaseContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0 ).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "?";
            }

            // Load the current device settings from shared preferences in order to have the device identifier to send to the server
            ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
            connectionConfiguration.loadFromSharedPreferences(getApplicationContext());

            // Reload local setting
            LocalSettings localSettings = Elios4youApplication.getInstance().getLocalSettings();
            // Get user name and mail from local shared settings
            userName = localSettings.getUserRegistrationName();
            userEMail = localSettings.getUserRegistrationMail();
            userPhone = localSettings.getUserRegistrationPhone();
            // This is the language's name in the phone's own language, such as "English" or
            // "italiano", not a code like "en".
            locale  = Locale.getDefault().getDisplayLanguage(); 
            userDeviceInfo = getSOInfo();
            userDeviceId = SystemUtilities.getDeviceId(getApplicationContext());
            productDeviceInfo = connectionConfiguration.getDeviceIdentity();
            // Both product fields carry the same identity, read from the saved connection
            // settings.
            productDeviceId = connectionConfiguration.getDeviceIdentity();

            // Read the request message typed by the user
            message = editTextRequestMessage.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            try {
       
                // Invio al server del debug e preparo il log ID da inviare nel messaggio
                debugSessionId = sendDebugSession();
                // A null id means the diagnostics upload failed. In that case the helpdesk message
                // is not sent at all, and the user gets the retry dialog.
                if (debugSessionId == null) return false;
                
                // Send data to server helpdesk
                SendMessageToHelpdesk sendMessageToHelpdesk = new SendMessageToHelpdesk(getApplicationContext());
                // The argument order must match SendMessageToHelpdesk.send. Every value except the
                // session id comes from the snapshot taken in onPreExecute.
                boolean sendDataResult = sendMessageToHelpdesk.send(userName, userEMail, userPhone, locale, userDeviceInfo, userDeviceId, 
                        appName, appVersion, productDeviceInfo, productDeviceId, message, debugSessionId);

                return sendDataResult;

            } catch (Exception e) { 

            }

            // Reached only when something above throws, so any failure ends up as false and leads
            // to the retry dialog.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Hide the progress dialog box. A screen destroyed meanwhile (turned or left) has
            // taken its dialogs along, and shows none.
            if (!destroyed)
                progressDialog.dismiss();

            if (result) {
                // Indicate that the product has been registered local (internal setting)
                Elios4youApplication.getInstance().getLocalSettings().setUserRegistrationComplete(true);

                // Show success message and exit the activity
                alertDialog = new AlertDialog.Builder(ActivitySendRequestToHelpdesk.this);
                alertDialog.setMessage(getText(R.string.activity_send_helpdesk_request_message_send_ok));
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                alertDialog.setNegativeButton(null, null);

                if (!destroyed)
                    alertDialog.show();
            }

            else {
                // Show an error message, and ask the user to resend data
                // If user doesn't agree, exit the activity
                alertDialog = new AlertDialog.Builder(ActivitySendRequestToHelpdesk.this);
                alertDialog.setMessage(getText(R.string.activity_send_helpdesk_request_message_send_error));
                // The dialog is not cancellable, so the user must choose. Yes resends; No only
                // closes the dialog and leaves the typed message on screen.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry repeats the whole flow, uploading the diagnostics
                                // bundle again and getting a fresh session id.
                                new SendRequestTask().execute();
                            }
                        });
                alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);

                if (!destroyed)
                    alertDialog.show();
            }
        }
    }
    
    /**
     * Writes with the platform default charset and replaces any existing file. IOExceptions,
     * including one from close, are dropped, so callers add the path whether or not the write
     * worked.
     */
    private void writeToFile(String filename, String content) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(filename));
            try {
                outputStreamWriter.write(content);
            } finally {
                outputStreamWriter.close();
            }
        } catch (IOException e) { }
    }    

    /**
     * Collects files into one RawUploadSession and returns its session id, or null if the log
     * listing or the upload throws. Each optional source has its own try, so a missing device
     * connection or file skips only that piece.
     */
    private String sendDebugSession() {
        RawUploadSession rawUpload = new RawUploadSession();

        try {

            // Add log files to be posted
            File[] logFiles = new java.io.File(LogBridge.getDirectory()).listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.getName().startsWith("log");
                }
            });
            // aggiungo solo i file di log all'upload
            for (File logFile : logFiles) rawUpload.addFileLocation(logFile.getAbsolutePath());
            
            // Aggiungo le informazioni di sistema dello smartphone
            try {
                SystemUtilities.createSystemInformationFile(Elios4youApplication.getApplicationStorageFolder() + "/" + "sys_info.dat");
                rawUpload.addFileLocation(Elios4youApplication.getApplicationStorageFolder() + "/" + "sys_info.dat");
            } catch (Exception e) { }

            
            // Aggiungo la cattura del log del datalogger
            try {
                String deviceLog = DeviceManager.getRemoteDevice().getCommandHelper().getRawDeviceLog();
                // The raw device log separates its entries with ';'; replacing that with newlines
                // puts each entry on its own line in the file.
                writeToFile(Elios4youApplication.getApplicationStorageFolder() + "/" + "device_wifi.dat", deviceLog.replace(";", "\n"));
                rawUpload.addFileLocation(Elios4youApplication.getApplicationStorageFolder() + "/" + "device_wifi.dat");
            } catch (Exception e) { e.printStackTrace(); }

            // Aggiungo i parametri dell'Elios4you
            try {
                String deviceConfiguration = DeviceManager.getConfigurableDevice().getConfiguration().toString();
                writeToFile(Elios4youApplication.getApplicationStorageFolder() + "/" + "device_par.dat", deviceConfiguration);
                rawUpload.addFileLocation(Elios4youApplication.getApplicationStorageFolder() + "/" + "device_par.dat");
            } catch (Exception e) { e.printStackTrace(); }
            
            // Aggiungo la diagnostica
            try {
                DeviceInfo deviceInfo = DeviceManager.getRemoteDevice().getCommandHelper().getDeviceInfo();
                HardwareInfo hardwareInfo = DeviceManager.getRemoteDevice().getCommandHelper().getHardwareInfo();
                FirmwareDiagnosticData firmwareDiagnosticData = new FirmwareDiagnosticData(deviceInfo, hardwareInfo);
                writeToFile(Elios4youApplication.getApplicationStorageFolder() + "/" + "device_dia.dat", firmwareDiagnosticData.toString());
                rawUpload.addFileLocation(Elios4youApplication.getApplicationStorageFolder() + "/" + "device_dia.dat");
            } catch (Exception e) { e.printStackTrace(); }

            // Aggiungo il database zippato
            String dataBaseZipFile = Elios4youApplication.getApplicationStorageFolder() + "/" + "database.z";
            try {
                // The database is compressed into the storage folder first, and that copy is
                // deleted after the upload.
                CompressFile.compressFile(getApplicationContext().getDatabasePath(DataBase.DATABASE_NAME).toString(), dataBaseZipFile);
                rawUpload.addFileLocation(dataBaseZipFile);
            } catch (Exception e) { }

            // Aggiungo l'XML delle impostazioni del sistema
            try {
                // Android keeps the default shared preferences in this file, which is reached from
                // the files directory through the sibling shared_prefs folder.
                rawUpload.addFileLocation(getFilesDir() + "/../shared_prefs/" + getPackageName() + "_preferences.xml");
            } catch (Exception e) { }
            
            // This runs on the task's background thread. If it throws, the zip below is not
            // deleted and the method returns null.
            rawUpload.send(getApplicationContext());

            // cancello il file .z del database
            try { new File(dataBaseZipFile).delete(); } catch (Exception e) { }

            return rawUpload.getSessionId();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Starts with "android : " plus the release, then uses reflection over Build.VERSION_CODES to
     * append each constant whose value equals the running SDK level. For example, release 4.4 on
     * level 19 gives "android : 4.4 : KITKAT : sdk=19".
     */
    private String getSOInfo()
    {
        StringBuilder strBuild = new StringBuilder();
        strBuild.append("android : ").append(Build.VERSION.RELEASE);
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue=-1;
            try {
                // For static fields the object argument is ignored. If the read fails, fieldValue
                // stays -1, which never equals a real SDK level.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Several constants can share one level; each match is appended in the order getFields
            // returns them.
            if (fieldValue == Build.VERSION.SDK_INT) {
                strBuild.append(" : ").append(fieldName).append(" : ");
                strBuild.append("sdk=").append(fieldValue);
            }
        }
        return strBuild.toString();
    }

}
