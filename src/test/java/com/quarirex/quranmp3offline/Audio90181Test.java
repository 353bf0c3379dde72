/*
 * Opens the Audio90181 screen through AppHost, with two bundled WAV tracks registered with the
 * shadow player and the metadata retriever. It then checks the listed rows, playback started from
 * a tapped row, and the track information dialog for a bundled track, a live stream and unreadable
 * entries. Each test gets a fresh host in setUp, and the host is closed in tearDown. open() must
 * run before info() or the row checks, since they use the screen field it sets.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio90181 section, opened from the home screen. It runs as Android would run it (see AppHost). */
@RunWith(RobolectricTestRunner.class)
public class Audio90181Test {

    private AppHost host;
    private Audio90181 screen;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // a bundled track's source is named by its offset in the package, as each read opens a new descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[] {"track1.wav", "track2.wav"}) {
            try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio90181/" + track)) {
                DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // Robolectric's MediaInfo takes a duration of 1000 ms and a preparation delay of
                // 0, so preparation completes on the next looper run.
                ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(1000, 0));
                // Only artist and year are registered for each track, which is why the dialog's
                // album field is expected to be hidden.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter of " + track);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            }
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open() {
        screen = host.open(Audio90181.class, R.string.Audio90181_activity_title);
    }

    /** The track info dialog that the row's context menu opens. */
    private Dialog info(int row) {
        // The dialog is read back as the latest one Robolectric recorded. When the menu item shows
        // a toast instead, as it does for an unreadable track, the earlier dialog is returned
        // again.
        host.contextMenu(screen, row, R.string.track_information);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Yields null for a view that is not VISIBLE, so a test can assert that a field was hidden
        // rather than read stale text left in it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTheTracksItExpandsAndPlaysATappedOne() {
        open();
        // The third row is not one of the two bundled assets. Opening the screen also writes the
        // playlist file.
        assertEquals(List.of("Track 1: ", "Track 2: ", "Live stream: "), host.rows(screen));
        assertTrue(host.app.getFileStreamPath("Audio90181_playlist.json").exists());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The tap's playback work is pending until host.run() drives it. Only after that is the
        // player playing and the row marked with "> " and its state.
        host.run();
        assertTrue(host.audio.get().isPlaying());
        assertEquals(List.of("Track 1: ", "> Track 2: Playing", "Live stream: "), host.rows(screen));
        // The row shows the paused state right after the click, with no run() in between.
        host.click(screen, R.id.pause);
        assertEquals("> Track 2: Paused", host.rows(screen).get(1));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndALiveStreamsStatus() {
        open();
        Dialog info = info(1);
        assertEquals("Track 2", text(info, R.id.title_text));
        assertEquals("Reciter of track2.wav", text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The second bundled track", text(info, R.id.description_text));

        // the status page that the stream's server (stubs/podcasts/7.html) serves
        // Android prepares a managed dialog at each showDialog, Robolectric only when it creates it
        screen.removeDialog(2);
        // Row 2 is the live stream. Its title view carries the stream's name and description, its
        // status lines fill shoutcast_text, and the tag fields stay hidden.
        info = info(2);
        assertEquals("Live stream\n\nLive recitation", text(info, R.id.title_text));
        assertEquals("On the air\nListeners: 3 (2 unique)\nPeak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals(null, text(info, R.id.artist_text));
    }

    @Test
    public void aStreamWithNoStatusShowsWhatTheTrackTellsAndATrackThatCannotBeReadTheErrorToast() throws IOException {
        // a saved playlist: a stream whose server cannot be reached, and a track the app no longer bundles
        new Playlist.PlaylistStore(new Playlist("Audio90181/audio_playlist", "Audio", List.of(
                new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://127.0.0.1:0/live", "Old stream"),
                new AudioItem(AudioItem.TrackType.ASSET, "Audio90181/gone.wav", "Gone"))))
                .save(host.app, "Audio90181_playlist.json");
        // The saved file is what the screen lists, so only its two entries appear and the bundled
        // tracks do not.
        open();
        assertEquals(List.of("Old stream: ", "Gone: "), host.rows(screen));

        Dialog info = info(0);
        // The server on port 0 cannot be reached, so there is no status. The shoutcast view is
        // hidden and the dialog shows the item's own title.
        assertEquals("Old stream", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));

        // The missing asset cannot be read, so no new dialog appears and the error string comes as
        // a toast. The returned dialog is ignored because it is still the stream's.
        info(1);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
