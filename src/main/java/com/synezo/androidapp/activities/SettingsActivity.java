package com.synezo.androidapp.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.synezo.androidapp.R;

/**
 * Settings screen. The server options (custom server on/off and its address) are shown unless
 * the screen is started with key_extra_show_server_options set to false.
 */
public class SettingsActivity extends PreferenceActivity {

    public static final String KEY_SHOW_SERVER_OPTIONS = "key_extra_show_server_options";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        if (!getIntent().getBooleanExtra(KEY_SHOW_SERVER_OPTIONS, true)) {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.key_category_server)));
        }
    }
}
