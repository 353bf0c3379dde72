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
import org.robolectric.shadows.ShadowToast;

/** The Podcast21026 section, opened from the home screen on a fresh start (see PlaylistScreenRig). */
@RunWith(RobolectricTestRunner.class)
public class Podcast21026Test {

    private PlaylistScreenRig rig;
    private Podcast21026 screen;

    @Before
    public void setUp() throws IOException {
        rig = new PlaylistScreenRig("Podcast21026", "intro.wav", "episode1.wav");
        screen = rig.open(Podcast21026.class, R.string.Podcast21026_activity_title);
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void opensWithTheTracksItsManagerExpandsAndRefreshRebuildsThem() throws IOException {
        assertEquals(List.of("Introduction: ", "Episode 1: "), rig.rows());
        assertTrue(rig.app.getFileStreamPath("Podcast21026_playlist.json").exists());

        rig.feed = new String(Files.readAllBytes(Paths.get("stubs/podcasts/Podcast21026/feed.xml")), StandardCharsets.UTF_8)
                .replace("Episode 1", "Episode 2");
        rig.menu(R.id.refresh);
        assertEquals(List.of("Introduction: ", "Episode 2: "), rig.rows());
    }

    @Test
    public void playPauseNextPreviousAndStopDriveTheService() {
        AudioService audio = rig.audio.get();
        rig.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(List.of("> Introduction: Playing", "Episode 1: "), rig.rows());

        rig.click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("> Introduction: Paused", rig.rows().get(0));

        rig.click(R.id.next);
        assertEquals(List.of("Introduction: ", "> Episode 1: Playing"), rig.rows());
        rig.click(R.id.prev);
        assertEquals(rig.base + "intro.wav", audio.getCurrentItem().uri);
        assertEquals("> Introduction: Playing", rig.rows().get(0));

        rig.click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatItemsSetTheRepeatModeAndPreferencesOpensTheSettings() {
        rig.click(R.id.play);
        Playlist playlist = rig.audio.get().getPlaylist();
        rig.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        rig.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        rig.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals("OFF", rig.app.getSharedPreferences(PlaylistScreenRig.X + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        rig.menu(R.id.preferences);
        assertEquals(new ComponentName(rig.app, PodcastPreferences.class), shadowOf(screen).getNextStartedActivity().getComponent());
    }

    @Test
    public void aRowsContextMenuDownloadsItsTrackAndDeletesIt() {
        rig.contextMenu(0, R.string.audio_context_menu_download);
        assertEquals("Introduction: Downloaded", rig.rows().get(0));
        File file = new File(rig.cache.get().getFilePath(rig.base + "intro.wav"));
        assertEquals(new File("stubs/podcasts/Podcast21026/intro.wav").length(), file.length());

        rig.contextMenu(0, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheChosenTrackOrTheOnePlaying() {
        rig.contextMenu(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Introduction " + rig.base + "intro.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        rig.click(R.id.play);
        rig.click(R.id.next);
        rig.menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 1 " + rig.base + "episode1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
