package org.callera.tim.cp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the preferences that the app reads: tag, protocol, host and path
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
