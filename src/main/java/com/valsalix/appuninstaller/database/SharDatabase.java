/*
 * Keeps the first-run flag, sort order and an interstitial-ad counter in a private preference
 * file, held in static fields once openDataBase has run. Every getter and setter needs
 * openDataBase first, and each setter commits synchronously before returning.
 */
package com.valsalix.appuninstaller.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsalix.appuninstaller.utility.GlobalVariables;

public class SharDatabase {
	private static SharedPreferences.Editor editor;

	private static SharedPreferences preferences;

	/**
	 * Writes the defaults; HomeActivity calls this only while FIRST_RUN reads false, then sets it
	 * true, so the defaults are written once.
	 */
	public static void createDataBase() {
		editor.putBoolean("FIRST_RUN", false);
		editor.putInt("SORT_ORDER", 1);
		editor.putInt("SPLASHSCREEN_INTERSTITIAL_ADS", 0);
		editor.commit();
	}

	public static boolean getFirstRun() {
		return preferences.getBoolean("FIRST_RUN", false);
	}
	
	/**
	 * Returns 1 for ascending or 2 for descending, as HomeActivity stores them; 1 when never set.
	 */
	public static int getSortOrder() {
		return preferences.getInt("SORT_ORDER", 1);
	}

	public static int getSplashScreenInterstitialAdsCount() {
		return preferences.getInt("SPLASHSCREEN_INTERSTITIAL_ADS", 0);
	}

	/**
	 * All setters share this one editor.
	 */
	public static void openDataBase(Context context) {
		SharDatabase.preferences = context.getSharedPreferences(GlobalVariables.strShareDataName, Context.MODE_PRIVATE);
		editor = preferences.edit();
		setPreferences(preferences, editor);
	}

	public static void setFirstRun(boolean firstRun) {
		editor.putBoolean("FIRST_RUN", firstRun);
		editor.commit();
	}


	/**
	 * Replaces both static handles, so later setters write through whatever editor was passed
	 * here.
	 */
	public static void setPreferences(SharedPreferences preferences, SharedPreferences.Editor editor) {
		SharDatabase.preferences = preferences;
		SharDatabase.editor = editor;
	}
	
	public static void setSortOrder(int sortOrder) {
		editor.putInt("SORT_ORDER", sortOrder);
		editor.commit();
	}

	public static void setSplashScreenInterstitialAdsCount(int splashScreenInterstitialAdsCount) {
		editor.putInt("SPLASHSCREEN_INTERSTITIAL_ADS", splashScreenInterstitialAdsCount);
		editor.commit();
	}

}
