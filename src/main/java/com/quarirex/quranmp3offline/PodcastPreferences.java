/*
 * Settings screen that puts a PodcastPreferencesFragment into R.id.podcast_pref_content and uses
 * the layout's toolbar, when present, as the action bar with an up arrow and the preferences
 * title. The static getDefaultPlayMode lets other code read the stored play mode without opening
 * this screen. On stop it calls AdLoader.onActivityStop.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE key, the same key as the fragment's ListPreference, from the
     * default preferences; it returns STREAM when the key is unset, and a stored value that is not
     * a PlayMode name makes valueOf throw.
     */
    static public PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            playMode = PlayMode.valueOf(sp.getString("DEFAULT_PLAY_MODE", playMode.name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // The fragment is added with replace, so the container ends up with one fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            // The toolbar becomes the support action bar only if the layout has one; otherwise
            // getSupportActionBar below may return the theme's bar or null.
            setSupportActionBar(toolbar);

        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up finishes the activity instead of navigating to a parent, and the event is still
        // passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }

}
