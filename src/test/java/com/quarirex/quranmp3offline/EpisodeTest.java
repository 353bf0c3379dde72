/*
 * Runs each section's episode screen through playback, download, delete, cancel, share and
 * settings, with one parameter row per section. setUp gives every stub file of the section a
 * duration in ShadowMediaPlayer and works out the track's address on AppHost's server. Each test
 * then opens the section list and taps its row, so the list and the episode screen share one
 * AppHost with its audio service and cache. tearDown closes that host after every test, so no
 * playback or download carries into the next.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Each section's episode screen, opened from the home screen through the section's list by a tap on
 * the row of its "Episode 1", a track on the podcast server. It runs as Android would run it (see AppHost).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeTest {

    /**
     * Each run is named after the fourth value, the episode screen class. A row holds the list
     * class, its title string id, the row to tap, the expected screen class, and the three strings
     * kept in shown.
     */
    @Parameters(name = "{3}")
    public static List<Object[]> sections() {
        // The row index follows the track order the managers build: Episode 1 is first in
        // Podcast21854 and second in Podcast21026, so the places read 1 of 3 and 2 of 2.
        return List.of(
                new Object[] {Podcast21854.class, R.string.Podcast21854_activity_title, 0, Podcast16001_Episode.class,
                        "1 of 3", "The first placeholder episode", "Episode 1"},
                new Object[] {Podcast21026.class, R.string.Podcast21026_activity_title, 1, Podcast21026_Episode.class,
                        "2 of 2", "The placeholder episode", "Quran MP3 Offline"});
    }

    private final Class<? extends Activity> list;
    private final int title;
    private final int row;
    private final Class<? extends Activity> type;
    // what the screen shows as the track's place and description, and names in the shared text's brackets
    private final List<String> shown;
    private AppHost host;
    private Activity episode;
    /**
     * The episode's address on the host's server, such as host.base + Podcast21026/episode1.wav.
     * It is compared with what the service plays, caches and shares.
     */
    private String track;

    public EpisodeTest(Class<? extends Activity> list, int title, int row, Class<? extends Activity> type,
                       String place, String description, String sharedDetail) {
        this.list = list;
        this.title = title;
        this.row = row;
        this.type = type;
        shown = List.of(place, description, sharedDetail);
    }

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        track = host.base + list.getSimpleName() + "/episode1.wav";
        // ShadowMediaPlayer needs media info for each source it is handed. MediaInfo(100000, 0)
        // gives every stub file a 100000 ms duration and no preparation delay, which leaves room
        // for the 65000 ms seek.
        for (String file : new File("stubs/podcasts/" + list.getSimpleName()).list()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.base + list.getSimpleName() + "/" + file), new MediaInfo(100000, 0));
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open() {
        // Opens the list through the home screen, then taps row and expects a screen of class
        // type.
        episode = host.openRow(host.open(list, title), row, type);
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /**
     * Context menu items are raised from the buttons view of the episode screen.
     */
    private void contextMenu(int item) {
        host.contextMenu(episode, episode.findViewById(R.id.buttons), item);
    }

    @Test
    public void aRowOpensItsTrackWhichPlaysPausesSeeksAndRewinds() {
        open();
        assertEquals(List.of("Episode 1", shown.get(0), shown.get(1)),
                List.of(text(R.id.title_text), text(R.id.track_text), text(R.id.description_text)));

        host.click(episode, R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertEquals(track, host.audio.get().getCurrentItem().uri);
        assertEquals("Playing", text(R.id.status_text));

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged to 65000 ms, and host.run then runs
        // pending work so the seek reaches the service. 65000 ms is 65 s, shown as 1:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        host.run();
        assertEquals(65000, host.audio.get().getPosition());
        assertEquals("1:05", text(R.id.time_current));

        host.click(episode, R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertEquals("Paused", text(R.id.status_text));

        // Rewind is a toolbar item rather than a button; here it moves the paused track back to 0
        // ms, shown as 0:00.
        host.menu(episode, R.id.rewind);
        assertEquals(0, host.audio.get().getPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theMenusDownloadCancelAndDeleteTheTrackShareItAndOpenTheSettings() {
        // the list's other track plays meanwhile, 5 s in
        Activity section = host.open(list, title);
        // 1 - row picks the list's other row: 1 for Podcast21854's row 0, and 0 for Podcast21026's
        // row 1.
        host.contextMenu(section, 1 - row, R.string.audio_context_menu_stream);
        host.audio.get().seekTo(5000);
        episode = host.openRow(section, row, type);
        host.menu(episode, R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        // the downloaded track keeps its own resume point, and the menu offers to delete it
        assertEquals(0, host.cache.get().getProgress(track));
        Toolbar toolbar = episode.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        // the track's 1644 bytes, in KiB
        assertEquals(List.of(1, 1), List.of(progress.getProgress(), progress.getMax()));
        File file = new File(host.cache.get().getFilePath(track));
        assertEquals(new File("stubs/podcasts/" + list.getSimpleName() + "/episode1.wav").length(), file.length());

        contextMenu(R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals(episode.getString(R.string.status_deleted), text(R.id.status_text));

        // the download waits for the downloader while it is cancelled
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.download, 0));
        contextMenu(R.string.audio_context_menu_cancel_download);
        assertEquals("Cancelled", text(R.id.status_text));
        assertFalse(file.exists());

        host.menu(episode, R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String sharedText = share.getStringExtra(Intent.EXTRA_TEXT);
        // shown.get(2) goes into the pattern unquoted, while the track address is quoted because
        // its dots and colon are regex characters. The .+ takes whatever follows the comma.
        assertTrue(sharedText, sharedText.matches("Listening to Episode 1 \\(" + shown.get(2) + ", .+\\) " + Pattern.quote(track)));

        host.menu(episode, R.id.preferences);
        assertEquals(new ComponentName(host.app, PodcastPreferences.class), shadowOf(episode).getNextStartedActivity().getComponent());
    }

    @Test
    public void downloadThenPlayPlaysTheTrackOnceItIsDownloaded() {
        // commit writes the preference at once, before open() builds the screen that reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open();
        // In download mode the track plays from its cached file, so that path needs its own media
        // info before play is pressed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.cache.get().getFilePath(track)), new MediaInfo(100000, 0));
        host.click(episode, R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertTrue(host.audio.get().isPlayingFromCache());
    }
}
