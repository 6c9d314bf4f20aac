/*
 * Preference screen that loads one of two settings resources depending on the platform version and
 * turns its logout entry into a result for the caller. With the older resource, a change to the
 * push interval is also broadcast, with the new period as a long. Like the other screens, it
 * reports pause and resume to MChatApp.
 */
package com.valdator.app.screens;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valdator.R;
import com.valdator.app.MChatApp;

import java.util.logging.Logger;

public class SettingsScreen extends PreferenceActivity {
    protected static Logger logger = Logger.getLogger("com.mChat");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Releases newer than ECLAIR_MR1 use the settings resource. ECLAIR_MR1 and older get
        // settings_old plus the broadcast wiring.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            addPreferencesFromResource(R.xml.settings);
        } else {
            addPreferencesFromResource(R.xml.settings_old);

            ListPreference pushPeriod = (ListPreference) findPreference("push_interval");
            pushPeriod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent intervalIntent = new Intent("com.valdator.action.ACTION_PERIOD");
                    // The chosen list value must parse as a long, so a value "60" is sent as 60L
                    // in the push_period extra. Returning true lets the preference store it.
                    intervalIntent.putExtra("push_period", Long.parseLong(newValue.toString()));
                    sendBroadcast(intervalIntent);
                    return true;
                }
            });

        }
        Preference logoutPreference = findPreference("logout");
        logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // result code the caller treats as a logout request
                setResult(Main.RESULT_LOGOUT, null);
                finish();
                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        logger.info("onPause()");
        MChatApp.getInstance().setUiState(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Here the UI flag is set after super.onResume, the reverse of the order MChatActivity
        // uses.
        super.onResume();
        logger.info("onResume()");
        MChatApp.getInstance().setUiState(true);
    }
}
