/*
 * Registers two backup helpers, one for the app's default shared preferences file and one for the
 * Elios4You database file, with the platform backup service. Both backup and restore run while
 * holding DataBase.dbLock. Any other code that synchronizes on the same lock therefore cannot
 * touch the database while the helpers copy or overwrite it.
 */
package it.resis.elios4you;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import it.resis.elios4you.data.DataBase;

import java.io.IOException;

public class BackupAgent extends BackupAgentHelper
{
    @Override
    public void onCreate()
    {
        Log.d("BackupAgent", "onCreate called");
        
        // Preferences
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, this.getPackageName() + "_preferences");
        // The key "prefs" prefixes this helper's entities in the backup data, and restore routes
        // entities back to helpers by that key, so renaming it would stop older backups from
        // reaching this helper.
        addHelper("prefs", prefs);
        
        // Elios4You database
        FileBackupHelper dbs = new FileBackupHelper(this, "../databases/Elios4You");
        // FileBackupHelper resolves names against the app's files directory, so
        // "../databases/Elios4You" steps up to the sibling databases directory where the database
        // file lives.
        addHelper("Elios4You", dbs);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
    {
        Log.d("BackupAgent", "onBackup called");
        
        synchronized (DataBase.dbLock)
        {
            // The whole helper pass runs inside the lock, so every registered helper, preferences
            // included, is copied in one locked section.
            super.onBackup(oldState, data, newState);
        }
    }
    
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
    {
        Log.d("BackupAgent", "onRestore called");

        synchronized (DataBase.dbLock) 
        {
            Log.d("ConnectBot.BackupAgent", "onRestore in-lock");
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
