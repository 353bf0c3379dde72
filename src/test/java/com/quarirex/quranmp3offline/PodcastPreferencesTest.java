/*
 * Checks under Robolectric that the podcast settings screen starts in stream mode and shows it as
 * the list preference's summary. It then checks that choosing download changes both the mode from
 * getDefaultPlayMode and the summary.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void settingsScreenStoresThePlayMode() {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(screen.getString(R.string.play_mode_stream), playMode.getSummary().toString());

        // The value is the enum constant's name, which getDefaultPlayMode then reads back as
        // DOWNLOAD.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        // Runs the work the change posted to the main looper, so the checks below see its result.
        ShadowLooper.idleMainLooper();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals(screen.getString(R.string.play_mode_download), playMode.getSummary().toString());
    }
}
