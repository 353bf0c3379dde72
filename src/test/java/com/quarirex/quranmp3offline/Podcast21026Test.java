/*
 * Exercises the Podcast21026 list screen against AppHost: the rows built by its manager's expand,
 * refresh after the feed text changes, the play controls, repeat mode, row context menu downloads,
 * and sharing. setUp gives both tracks a duration in ShadowMediaPlayer before the screen opens,
 * and every test works on that one open screen. rows() gives each row as title, colon and status,
 * with a leading > marking the current track.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Podcast21026 section, opened from the home screen on a fresh start. It runs as Android would run
 * it (see AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast21026Test {

    private AppHost host;
    private Podcast21026 screen;
    private String base;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        base = host.base + "Podcast21026/";
        // MediaInfo(1000, 0) means 1000 ms long with no preparation delay. Without it the shadow
        // player cannot prepare these addresses.
        for (String track : new String[] {"intro.wav", "episode1.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + track), new MediaInfo(1000, 0));
        }
        screen = host.open(Podcast21026.class, R.string.Podcast21026_activity_title);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private List<String> rows() {
        return host.rows(screen);
    }

    private void click(int button) {
        host.click(screen, button);
    }

    private void menu(int item) {
        host.menu(screen, item);
    }

    @Test
    public void opensWithTheTracksItsManagerExpandsAndRefreshRebuildsThem() throws IOException {
        // Both rows start with an empty status, and the expand has also saved
        // Podcast21026_playlist.json among the app's files.
        assertEquals(List.of("Introduction: ", "Episode 1: "), rows());
        assertTrue(host.app.getFileStreamPath("Podcast21026_playlist.json").exists());

        // host.feed becomes the stub feed with Episode 1 renamed Episode 2. The second row shows
        // the new title after refresh, so refresh rebuilds the list rather than keeping the saved
        // one.
        host.feed = new String(Files.readAllBytes(Paths.get("stubs/podcasts/Podcast21026/feed.xml")), StandardCharsets.UTF_8)
                .replace("Episode 1", "Episode 2");
        menu(R.id.refresh);
        assertEquals(List.of("Introduction: ", "Episode 2: "), rows());
    }

    @Test
    public void playPauseNextPreviousAndStopDriveTheService() {
        AudioService audio = host.audio.get();
        // Play starts from the first row, Introduction.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(List.of("> Introduction: Playing", "Episode 1: "), rows());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("> Introduction: Paused", rows().get(0));

        // Next moves the marker and the Playing status to row 1; prev brings the service back to
        // intro.wav.
        click(R.id.next);
        assertEquals(List.of("Introduction: ", "> Episode 1: Playing"), rows());
        click(R.id.prev);
        assertEquals(base + "intro.wav", audio.getCurrentItem().uri);
        assertEquals("> Introduction: Playing", rows().get(0));

        click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatItemsAndButtonSetTheRepeatModeAndPreferencesOpensTheSettings() {
        click(R.id.play);
        // The test keeps the service's playlist object and checks that each menu item changes that
        // same object.
        Playlist playlist = host.audio.get().getPlaylist();
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        // OFF is also stored under REPEAT_MODE in the preferences file named AppHost.X +
        // SoundBoardActivity.
        assertEquals("OFF", host.app.getSharedPreferences(AppHost.X + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // the repeat button steps from off to one track, all tracks and off again
        for (Playlist.RepeatMode mode : List.of(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF)) {
            click(R.id.indicator_repeat);
            assertEquals(mode, playlist.repeatMode);
        }

        menu(R.id.preferences);
        assertEquals(new ComponentName(host.app, PodcastPreferences.class), shadowOf(screen).getNextStartedActivity().getComponent());
    }

    @Test
    public void aRowsContextMenuDownloadsItsTrackAndDeletesIt() {
        // Downloading from the row's context menu fetches over the host's server, and the cached
        // file must match the stub's length.
        host.contextMenu(screen, 0, R.string.audio_context_menu_download);
        assertEquals("Introduction: Downloaded", rows().get(0));
        File file = new File(host.cache.get().getFilePath(base + "intro.wav"));
        assertEquals(new File("stubs/podcasts/Podcast21026/intro.wav").length(), file.length());

        host.contextMenu(screen, 0, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        // Delete reports through a toast.
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheChosenTrackOrTheOnePlaying() {
        // With nothing playing, the shared track is the chosen row's.
        host.contextMenu(screen, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Introduction " + base + "intro.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.play);
        click(R.id.next);
        // After play and next, the toolbar share sends the track now playing, Episode 1.
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 1 " + base + "episode1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
