/*
 * Reads the batch-uninstall switch from the default shared preferences; openDataBase must run
 * before isBatchUninstall, which returns true when the key was never set.
 */
package com.valsalix.appuninstaller.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PresDatabase {
	private static SharedPreferences preferences;
	
	public static boolean isBatchUninstall(){
		return preferences.getBoolean("BATCH_UNINSTALL", true);
	}
	
	public static void openDataBase(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
}
