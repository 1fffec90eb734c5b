package com.valsalix.appuninstaller.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valsalix.appuninstaller.R;

/**
 * Shows the settings in R.xml.settings, stored in the default shared preferences that
 * PresDatabase reads.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
