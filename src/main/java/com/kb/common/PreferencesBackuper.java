/*
 * A backup agent that registers one helper, so the Android backup service saves and restores the
 * auth_prefs shared preferences file; each overridden callback calls its super version, which runs
 * the helpers, and then only logs.
 */
package com.kb.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class PreferencesBackuper extends BackupAgentHelper
{
    /**
     * The helper's data is stored under this key, and restore routes data to helpers by key, so
     * changing it leaves earlier backups unmatched.
     */
    static final String PREFS_BACKUP_KEY = "mobprefs";
	
	@Override
	public void onCreate()
	{			
		// The name must match the file opened with getSharedPreferences for that data to be
		// included.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "auth_prefs");
		addHelper(PREFS_BACKUP_KEY, helper);
	} 
	
	@Override
	public void onBackup (ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
	{
		super.onBackup(oldState, data, newState);
		
	    Log.i("BACKUPER", "Backuping data!");
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException 
	{
	    super.onRestore(data, appVersionCode, newState);    
	
	    Log.i("BACKUPER", "Restoring data!");    
	}
	
	@Override 
	public void onRestoreFinished () 
	{
	    super.onRestoreFinished();
	    
	    Log.i("restore", "onRestoreFinished");
	}
}
