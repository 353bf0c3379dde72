/*
 * Exercises the Podcast21854 list screen through AppHost: its three rows from the manager's
 * expand, refresh, the play controls with sharing, repeat mode, the row context menu, a download
 * kept across a new AppHost, and an error from the audio service. setUp only registers the three
 * tracks with ShadowMediaPlayer, and each test opens the screen itself. That lets network state, a
 * player exception or a second host be set up first.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Podcast21854 section, opened from the home screen on a fresh start. It runs as Android would run
 * it (see AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast21854Test {

    private AppHost host;
    private Podcast21854 screen;
    private String base;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        base = host.base + "Podcast21854/";
        for (String track : new String[] {"episode1.wav", "episode2.wav", "welcome.wav"}) {
            // 1000 ms each, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + track), new MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open() {
        screen = host.open(Podcast21854.class, R.string.Podcast21854_activity_title);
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

    private void contextMenu(int row, int title) {
        host.contextMenu(screen, row, title);
    }

    @Test
    public void opensWithTheTracksItsManagerExpandsAndRefreshRebuildsThem() throws IOException {
        open();
        // Nothing has played or downloaded yet, so every row shows its title with an empty status.
        assertEquals(List.of("Episode 1: ", "Episode 2: ", "Welcome: "), rows());
        assertTrue(host.app.getFileStreamPath("Podcast21854_playlist.json").exists());

        // Renaming Episode 2 to Episode 3 in host.feed changes only the middle row once refresh
        // has run.
        host.feed = new String(Files.readAllBytes(Paths.get("stubs/podcasts/Podcast21854/feed.xml")), StandardCharsets.UTF_8)
                .replace("Episode 2", "Episode 3");
        menu(R.id.refresh);
        assertEquals(List.of("Episode 1: ", "Episode 3: ", "Welcome: "), rows());
    }

    @Test
    public void playPausePreviousNextAndStopDriveTheServiceAndShareSendsWhatPlays() {
        open();
        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        assertEquals(List.of("> Episode 1: Playing", "Episode 2: ", "Welcome: "), rows());

        // Share from the toolbar sends the track now playing, as Listening to, then the title,
        // then the address.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 " + base + "episode1.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertEquals("> Episode 1: Paused", rows().get(0));

        click(R.id.next);
        assertEquals(List.of("Episode 1: ", "> Episode 2: Playing", "Welcome: "), rows());
        click(R.id.prev);
        assertEquals(base + "episode1.wav", host.audio.get().getCurrentItem().uri);
        assertEquals(List.of("> Episode 1: Playing", "Episode 2: ", "Welcome: "), rows());

        // After stop the marker stays on Episode 1, but its status is empty.
        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertEquals("> Episode 1: ", rows().get(0));
    }

    @Test
    public void repeatItemsAndButtonSetTheRepeatModeAndPreferencesOpensTheSettings() {
        open();
        // The repeat item works before anything has played. The service's playlist is read
        // afterwards, and the later items change that same object.
        menu(R.id.repeat_mode_all);
        Playlist playlist = host.audio.get().getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        // The last mode, OFF, is kept in the SoundBoardActivity preferences under REPEAT_MODE.
        assertEquals("OFF", host.app.getSharedPreferences(AppHost.X + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // the repeat button steps from off to one track, all tracks and off again
        for (Playlist.RepeatMode mode : List.of(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF)) {
            click(R.id.indicator_repeat);
            assertEquals(mode, playlist.repeatMode);
        }

        menu(R.id.preferences);
        assertEquals(new ComponentName(host.app, PodcastPreferences.class), shadowOf(screen).getNextStartedActivity().getComponent());
    }

    @Test
    public void aRowsContextMenuDownloadsDeletesAndPlaysItsTrack() {
        open();
        contextMenu(0, R.string.audio_context_menu_download);
        assertEquals("Episode 1: Downloaded", rows().get(0));
        File file = new File(host.cache.get().getFilePath(base + "episode1.wav"));
        assertEquals(new File("stubs/podcasts/Podcast21854/episode1.wav").length(), file.length());

        contextMenu(0, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // A deleted row reads Ready, whereas a row never downloaded shows an empty status.
        assertEquals("Episode 1: Ready", rows().get(0));

        // Streaming row 2 plays Welcome and leaves row 0's status as it was.
        contextMenu(2, R.string.audio_context_menu_stream);
        assertTrue(host.audio.get().isStreaming());
        assertEquals(List.of("Episode 1: Ready", "Episode 2: ", "> Welcome: Playing"), rows());
    }

    @Test
    public void aDownloadOffWiFiStaysDownloadedWhenTheAppStartsAgainAndPlaysFromItsFile() throws IOException {
        // The active network is a connected, available mobile one (TYPE_MOBILE, subtype 0), so the
        // download happens off Wi-Fi.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        open();
        contextMenu(0, R.string.audio_context_menu_download);
        String file = host.cache.get().getFilePath(base + "episode1.wav");
        // Closing the host and making a new one starts the app again; only file, the cached path,
        // carries across.
        host.close();

        host = new AppHost();
        // Playback from the cache uses the file path as its source, so that path needs its own
        // media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(1000, 0));
        open();
        assertEquals("Episode 1: Downloaded", rows().get(0));
        assertTrue(host.cache.get().isDownloaded(base + "episode1.wav"));
        click(R.id.play);
        assertTrue(host.audio.get().isPlayingFromCache());
    }

    @Test
    public void anErrorTheAudioServiceReportsShowsOnTheScreen() {
        // addException makes the shadow player throw this IOException when handed episode 1's
        // address, so play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "episode1.wav"), new IOException("no route"));
        open();
        click(R.id.play);
        assertTrue(host.audio.get().isStopped());
        // The error appears in the track_title view as unable_to_play_track filled with the title
        // Episode 1.
        TextView status = screen.findViewById(R.id.track_title);
        assertEquals(host.app.getString(R.string.unable_to_play_track, "Episode 1"), status.getText().toString());
    }
}
