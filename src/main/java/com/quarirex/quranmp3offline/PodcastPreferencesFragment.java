package com.quarirex.quranmp3offline;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that keeps each list preference's summary showing its selected entry while the
 * fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = a_4.a(d_3, b());
        boolean screenChanged;
        // The old screen is swapped out only when a different screen comes back.
        if (preferenceScreen != a_4.c) {
            if (a_4.c != null) {
                a_4.c.l();
            }
            a_4.c = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        /* Schedule binding of the new preference screen */
        if (screenChanged && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Uses the same key as PodcastPreferences.getDefaultPlayMode. onResume dereferences this,
        // so the preference must exist on the screen.
        playModePreference = (ListPreference) b().c(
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
            // Paired with the registration in onResume, so summaries update only while the screen
            // is visible.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Show the selected play mode as the summary */
        playModePreference.a((CharSequence) playModePreference.f().toString());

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
        // Null when the key is not on this screen. instanceof is then false and the change is
        // ignored.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // Set summary to be the user-description for the selected value
            pref.a(listPref.f());
        }
    }
}
