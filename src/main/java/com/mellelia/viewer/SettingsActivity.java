package com.mellelia.viewer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The settings screen: its preferences keep the user number and password in the default shared
// preferences, where MainActivity reads them.
public class SettingsActivity extends PreferenceActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
