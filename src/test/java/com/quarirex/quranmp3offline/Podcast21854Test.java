package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Podcast21854 section, opened from the home screen on a fresh start (see PlaylistScreenRig). */
@RunWith(RobolectricTestRunner.class)
public class Podcast21854Test {

    private PlaylistScreenRig rig;
    private Podcast21854 screen;

    @Before
    public void setUp() throws IOException {
        rig = new PlaylistScreenRig("Podcast21854", "episode1.wav", "episode2.wav", "welcome.wav");
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    private void open() {
        screen = rig.open(Podcast21854.class, R.string.Podcast21854_activity_title);
    }

    @Test
    public void opensWithTheTracksItsManagerExpandsAndRefreshRebuildsThem() throws IOException {
        open();
        assertEquals(List.of("Episode 1: ", "Episode 2: ", "Welcome: "), rig.rows());
        assertTrue(rig.app.getFileStreamPath("Podcast21854_playlist.json").exists());

        rig.feed = new String(Files.readAllBytes(Paths.get("stubs/podcasts/Podcast21854/feed.xml")), StandardCharsets.UTF_8)
                .replace("Episode 2", "Episode 3");
        rig.menu(R.id.refresh);
        assertEquals(List.of("Episode 1: ", "Episode 3: ", "Welcome: "), rig.rows());
    }

    @Test
    public void playPausePreviousNextAndStopDriveTheServiceAndShareSendsWhatPlays() {
        open();
        rig.click(R.id.play);
        assertTrue(rig.audio.get().isPlaying());
        assertEquals(List.of("> Episode 1: Playing", "Episode 2: ", "Welcome: "), rig.rows());

        rig.menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 " + rig.base + "episode1.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        rig.click(R.id.pause);
        assertTrue(rig.audio.get().isPaused());
        assertEquals("> Episode 1: Paused", rig.rows().get(0));

        rig.click(R.id.next);
        assertEquals(List.of("Episode 1: ", "> Episode 2: Playing", "Welcome: "), rig.rows());
        rig.click(R.id.prev);
        assertEquals(rig.base + "episode1.wav", rig.audio.get().getCurrentItem().uri);
        assertEquals(List.of("> Episode 1: Playing", "Episode 2: ", "Welcome: "), rig.rows());

        rig.click(R.id.stop);
        assertTrue(rig.audio.get().isStopped());
        assertEquals("> Episode 1: ", rig.rows().get(0));
    }

    @Test
    public void repeatItemsSetTheRepeatModeAndPreferencesOpensTheSettings() {
        open();
        rig.menu(R.id.repeat_mode_all);
        Playlist playlist = rig.audio.get().getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        rig.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        rig.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals("OFF", rig.app.getSharedPreferences(PlaylistScreenRig.X + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        rig.menu(R.id.preferences);
        assertEquals(new ComponentName(rig.app, PodcastPreferences.class), shadowOf(screen).getNextStartedActivity().getComponent());
    }

    @Test
    public void aRowsContextMenuDownloadsDeletesAndPlaysItsTrack() {
        open();
        rig.contextMenu(0, R.string.audio_context_menu_download);
        assertEquals("Episode 1: Downloaded", rig.rows().get(0));
        File file = new File(rig.cache.get().getFilePath(rig.base + "episode1.wav"));
        assertEquals(new File("stubs/podcasts/Podcast21854/episode1.wav").length(), file.length());

        rig.contextMenu(0, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("Episode 1: Ready", rig.rows().get(0));

        rig.contextMenu(2, R.string.audio_context_menu_stream);
        assertTrue(rig.audio.get().isStreaming());
        assertEquals(List.of("Episode 1: Ready", "Episode 2: ", "> Welcome: Playing"), rig.rows());
    }

    @Test
    public void anErrorTheAudioServiceReportsShowsOnTheScreen() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(rig.base + "episode1.wav"), new IOException("no route"));
        open();
        rig.click(R.id.play);
        assertTrue(rig.audio.get().isStopped());
        TextView status = screen.findViewById(R.id.track_title);
        assertEquals(rig.app.getString(R.string.unable_to_play_track, "Episode 1"), status.getText().toString());
    }
}
