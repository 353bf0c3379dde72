/*
 * Preference screen loaded from R.xml.podcast_preferences that keeps each ListPreference's summary
 * showing the label of its selected entry. onResume sets the play-mode summary once and registers
 * this fragment as a change listener on the default preferences, and onPause unregisters it, so
 * summaries are updated only while the screen is visible.
 */
package com.quarirex.quranmp3offline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference(
                "DEFAULT_PLAY_MODE"
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        /*
         * Unregister the on shared preference changed callback
         */
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Show the selected play mode as the summary */
        playModePreference.setSummary(playModePreference.getEntry().toString());

        /*
         * Register the callback for shared preference change
         */
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for keys not on this screen, and the instanceof check skips
        // those as well as non-list preferences.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // Set summary to be the user-description for the selected value
            pref.setSummary(listPref.getEntry());
        }
    }
}
