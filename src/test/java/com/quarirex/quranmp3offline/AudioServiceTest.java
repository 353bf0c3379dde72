/*
 * Checks AudioService playback on Robolectric's shadow MediaPlayer. Two bundled WAVs, and per test
 * a stream or cached file, are registered with a 1000 ms duration, and every player the service
 * creates is kept in players so a test can fire its error listener. The service is created with
 * its START intent and reached through the binder, and command() hands it a playlist and calls
 * onStartCommand directly. Time moves only when idle() advances the paused main looper, so track
 * ends, positions and broadcasts follow the milliseconds passed.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String X = "com.quarirex.quranmp3offline.";
    /**
     * The shadow player plays this address only in tests that register MediaInfo for it.
     */
    private static final String STREAM = "http://127.0.0.1:8080/track.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist bundled;

    @Before
    public void setUp() throws IOException {
        // Robolectric names a descriptor source by the descriptor and its offset; the service opens
        // a new descriptor for each play, so the offset in the package alone names the track
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[] {"track1.wav", "track2.wav"}) {
            try (AssetFileDescriptor asset = context.getAssets().openFd("Audio90181/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                        asset.getLength()), new MediaInfo(1000, 0));
            }
        }
        // Keeps each shadow in creation order, so the last one belongs to the track being prepared
        // now.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + action);
        }
        // Added for the same reason as in AudioCacheServiceTest: an intent's categories must all
        // be in the filter for it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // bound as the screens bind it, with their START intent
        Intent start = new Intent(X + "audio.action.START", null, context, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The test drives the instance the binder hands out, the one a bound screen would get.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();

        AudioItem first = new AudioItem(AudioItem.TrackType.ASSET, "track1.wav", "First");
        AudioItem second = new AudioItem(AudioItem.TrackType.ASSET, "track2.wav", "Second");
        bundled = new Playlist("Audio90181/playlist", "Audio90181", Arrays.asList(first, second));
        // Setting assetFolder makes the bare names "track1.wav" and "track2.wav" resolve under
        // Audio90181/, which matches the sources registered above.
        bundled.assetFolder = "Audio90181";
    }

    // hands the service the playlist and sends it action, as a screen does
    private void command(Playlist playlist, String action, int trackIndex) {
        // A null playlist leaves the service's playlist, player type and active flag untouched, so
        // pause, next and previous act on what is already loaded.
        if (playlist != null) {
            service.setPlaylist(playlist);
            service.playerType = 2;
            service.setActive(true);
        }
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra at all.
        if (trackIndex >= 0) intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
    }

    private static void idle(long ms) {
        // Advances the paused main looper by ms and runs everything that falls due. idle(0) runs
        // only work already due, such as a preparation with a delay of 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // String.valueOf makes enum states and int indexes comparable as strings like
            // "Playing" or "1", and a missing extra becomes "null".
            if ((X + "broadcast." + action).equals(intent.getAction())) values.add(String.valueOf(intent.getExtras().get(X + "extra." + extra)));
        }
        return values;
    }

    @Test
    public void playPreparesThenPlaysTheTrack() {
        command(bundled, service.getPlayAction(), 1);
        // The state stays Preparing until the looper runs the completed preparation.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("1"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(1, bundled.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, bundled.playbackState);
        assertEquals("Second", service.getNowPlayingTitle());
    }

    @Test
    public void playAfterPauseResumesWherePaused() {
        command(bundled, service.getPlayAction(), 0);
        idle(300);
        command(null, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // After 300 ms of playback, pause fixes the position at 300, and the following 500 idle ms
        // leave it unchanged.
        assertEquals(300, service.getPosition());

        idle(500);
        // the play button sends the playlist's current index
        command(bundled, service.getPlayAction(), bundled.getCurrentIndex());
        // Resuming the same index plays at once from 300 without preparing again, which is why
        // only one Preparing appears in the states.
        assertTrue(service.isPlaying());
        assertEquals(300, service.getPosition());
        idle(0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), sent("STATE_CHANGED", "STATE"));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        command(bundled, service.getPlayAction(), 0);
        idle(0);
        command(null, service.getNextAction(), -1);
        idle(0);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        command(null, service.getPrevAction(), -1);
        idle(0);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertEquals(Arrays.asList("0", "1", "0"), sent("TRACK_CHANGED", "TRACK_INDEX"));
    }

    @Test
    public void atATracksEndTheRepeatModeDecidesWhatPlays() {
        bundled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        command(bundled, service.getPlayAction(), 1);
        // With 1000 ms tracks, 1000 ms is enough to reach the end of track 2. ALL_TRACKS then
        // moves to index 0, which idle(0) finishes preparing.
        idle(1000);
        // after the last track all tracks go round to the first
        assertEquals(0, service.currentIndex);
        idle(0);
        assertTrue(service.isPlaying());

        // ONE_TRACK replays track 0 when it ends, so TRACK_CHANGED sends "0" again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertEquals(Arrays.asList("1", "0", "0"), sent("TRACK_CHANGED", "TRACK_INDEX"));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the first 1000 ms ends track 0 and moves on to track 1 ("1"). The second ends
        // the last track, which stops play and sends no further TRACK_CHANGED.
        idle(1000);
        idle(1000);
        // without repeat, play stops after the last track
        assertEquals(Arrays.asList("1", "0", "0", "1"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteTrackPlaysFromTheCacheOnceDownloadedElseStreams() throws IOException {
        String downloaded = "http://127.0.0.1:8080/downloaded.mp3";
        // The map marks the downloaded URL as complete and holds a 3-byte file at its path. It is
        // registered under "audio_cache.dat", where the service finds it.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setCompleted(downloaded, true);
        File file = new File(cache.getFilePath(downloaded));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // the player knows the cached file and the stream, and not the downloaded track's address
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(1000, 0));
        Playlist playlist = new Playlist("remote", "remote", Arrays.asList(
                new AudioItem(AudioItem.TrackType.REMOTE, downloaded, "Downloaded"),
                new AudioItem(AudioItem.TrackType.REMOTE, STREAM, "Streamed")));
        try {
            command(playlist, service.getPlayAction(), 0);
            idle(0);
            assertTrue(service.isPlaying());
            assertTrue(service.isPlayingFromCache());
            assertFalse(service.isStreaming());

            command(playlist, service.getPlayAction(), 1);
            idle(0);
            assertTrue(service.isPlaying());
            assertTrue(service.isStreaming());
            assertFalse(service.isPlayingFromCache());
        } finally {
            // The registration is static, so it is cleared even when an assertion fails, keeping
            // it out of later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aTrackThatFailsToPrepareSendsError() {
        // A delay of -1 keeps preparation from finishing on its own, so the test fires
        // MEDIA_ERROR_IO on the newest player itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(1000, -1));
        AudioItem remote = new AudioItem(AudioItem.TrackType.REMOTE, STREAM, "Remote");
        AudioItem missing = new AudioItem(AudioItem.TrackType.ASSET, "missing.wav", "Missing");
        Playlist playlist = new Playlist("p", "p", Arrays.asList(remote, missing));

        command(playlist, service.getPlayAction(), 0);
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(0);
        assertTrue(service.isStopped());
        // The error stops playback and sends one ERROR broadcast built from the item's title.
        assertEquals(Arrays.asList("Unable to play Remote"), sent("ERROR", "ERROR_MESSAGE"));

        // an asset that is not there fails before it prepares
        command(playlist, service.getPlayAction(), 1);
        idle(0);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to play Remote", "Unable to play Missing"), sent("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlays() {
        // An explicit LOAD intent for Audio90181_PlaylistManager, wrapped in a PendingIntent and
        // carried inside the play intent.
        Intent load = new Intent(X + "Audio90181.PlaylistManager.action.LOAD").setClassName(context, X + "Audio90181_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1)
                .putExtra(X + "extra.PLAYLIST_ID", bundled.id)
                .putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", X + "Audio90181.PlaylistManager.")
                .putExtra(X + "extra.TITLE", "Second")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service holds no playlist, so it fires the load intent and waits. Meanwhile it shows
        // the title from the TITLE extra.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertNull(service.getPlaylist());
        assertEquals("Second", service.getNowPlayingTitle());

        // the manager hands the loaded playlist over, then broadcasts that it loaded it
        AudioService.playlistLoaded(bundled);
        Intent loaded = new Intent(X + "Audio90181.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(loaded);
        // Idling delivers the local broadcast and completes preparation of the track at index 1.
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(bundled, service.getPlaylist());
        assertEquals("track2.wav", service.getCurrentItem().uri);

        // a playlist loaded again while it plays is taken over, on the same track
        Playlist again = new Playlist(bundled.id, bundled.name, Arrays.asList(bundled.get(1), bundled.get(0)));
        AudioService.playlistLoaded(again);
        idle(0);
        assertEquals(again, service.getPlaylist());
        // Track 2 is now first in the list, so the current index follows the playing item and
        // becomes 0 instead of staying 1.
        assertEquals(0, again.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertFalse(service.isStopped());
    }
}
