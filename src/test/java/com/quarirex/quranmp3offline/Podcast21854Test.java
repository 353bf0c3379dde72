package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Podcast21854 section, opened from the home screen on a fresh start. Its services run as
 * Android would run them: the screen binds the real AudioService and AudioCacheService, the
 * services it starts get its intents, and the podcast server (stubs/podcasts) is served on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast21854Test {

    private static final String X = "com.quarirex.quranmp3offline.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    // when set, the feed the server sends instead of the file's
    private volatile String feed;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Podcast21854> opened;
    private Podcast21854 screen;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = feed != null && path.endsWith("feed.xml") ? feed.getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(Paths.get("stubs/podcasts" + path));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/Podcast21854/";
        for (String track : new String[] {"episode1.wav", "episode2.wav", "welcome.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + track), new MediaInfo(1000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(audio.get(), new Intent(X + "audio.action.START", null, app, AudioService.class));
        bind(cache.get(), new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // the screen and the services leave the broadcasts the next tests send
        if (opened != null) opened.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop(0);
    }

    // the screen's bindService with intent connects it to service
    private void bind(Service service, Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Taps the section on the home screen and opens the screen it starts. */
    private void open() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView sections = home.findViewById(R.id.sections);
        for (int i = 0; i < sections.getCount(); i++) {
            if (home.getString(R.string.Podcast21854_activity_title).equals(sections.getItemAtPosition(i))) {
                shadowOf(sections).performItemClick(i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Podcast21854.class.getName(), started.getComponent().getClassName());
        opened = Robolectric.buildActivity(Podcast21854.class, started).setup();
        screen = opened.get();
        run();
    }

    /** Delivers what is due on the main thread and runs each service the app started, until all is done. */
    private void run() {
        for (Intent intent; ; ) {
            ShadowLooper.idleMainLooper();
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                if (intent.getAction() != null && intent.getAction().endsWith("PlaylistManager.action.EXPAND")) {
                    // the track_base_url setting, pointed at this test's server
                    Podcast21854_PlaylistManager.getCurrentPlaylist().baseUrl = base.replace("Podcast21854/", "");
                }
                ServiceController<IntentService> service = Robolectric.buildService(classOf(type), intent).create().startCommand(0, 1);
                Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
                shadowOf(worker).idle();
                service.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<IntentService> classOf(String name) {
        try {
            return (Class<IntentService>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Each row as it shows: "> " before the current track, its title, ": " and its status. */
    private List<String> rows() {
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add((row.isActivated() ? "> " : "") + ((TextView) row.findViewById(R.id.row_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.row_status)).getText());
        }
        return rows;
    }

    private void click(int button) {
        screen.findViewById(button).performClick();
        run();
    }

    private void menu(int item) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        run();
    }

    /** Long-presses the row and chooses the context menu item with this title. */
    private void contextMenu(int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        rows();
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        int index = items.indexOf(screen.getString(title));
        assertTrue(screen.getString(title) + " not in " + items, index >= 0);
        shadowOf(dialog).clickOnItem(index);
        run();
    }

    @Test
    public void opensWithTheTracksItsManagerExpandsAndRefreshRebuildsThem() throws IOException {
        open();
        assertEquals(List.of("Episode 1: ", "Episode 2: ", "Welcome: "), rows());
        assertTrue(app.getFileStreamPath("Podcast21854_playlist.json").exists());

        feed = new String(Files.readAllBytes(Paths.get("stubs/podcasts/Podcast21854/feed.xml")), StandardCharsets.UTF_8)
                .replace("Episode 2", "Episode 3");
        menu(R.id.refresh);
        assertEquals(List.of("Episode 1: ", "Episode 3: ", "Welcome: "), rows());
    }

    @Test
    public void playPausePreviousNextAndStopDriveTheServiceAndShareSendsWhatPlays() {
        open();
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals(List.of("> Episode 1: Playing", "Episode 2: ", "Welcome: "), rows());

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 " + base + "episode1.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals("> Episode 1: Paused", rows().get(0));

        click(R.id.next);
        assertEquals(List.of("Episode 1: ", "> Episode 2: Playing", "Welcome: "), rows());
        click(R.id.prev);
        assertEquals(base + "episode1.wav", audio.get().getCurrentItem().uri);
        assertEquals(List.of("> Episode 1: Playing", "Episode 2: ", "Welcome: "), rows());

        click(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("> Episode 1: ", rows().get(0));
    }

    @Test
    public void repeatItemsSetTheRepeatModeAndPreferencesOpensTheSettings() {
        open();
        menu(R.id.repeat_mode_all);
        Playlist playlist = audio.get().getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals("OFF", app.getSharedPreferences(X + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        menu(R.id.preferences);
        assertEquals(new ComponentName(app, PodcastPreferences.class), shadowOf(screen).getNextStartedActivity().getComponent());
    }

    @Test
    public void aRowsContextMenuDownloadsDeletesAndPlaysItsTrack() {
        open();
        contextMenu(0, R.string.audio_context_menu_download);
        assertEquals("Episode 1: Downloaded", rows().get(0));
        File file = new File(cache.get().getFilePath(base + "episode1.wav"));
        assertEquals(new File("stubs/podcasts/Podcast21854/episode1.wav").length(), file.length());

        contextMenu(0, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("Episode 1: Ready", rows().get(0));

        contextMenu(2, R.string.audio_context_menu_stream);
        assertTrue(audio.get().isStreaming());
        assertEquals(List.of("Episode 1: Ready", "Episode 2: ", "> Welcome: Playing"), rows());
    }

    @Test
    public void anErrorTheAudioServiceReportsShowsOnTheScreen() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "episode1.wav"), new IOException("no route"));
        open();
        click(R.id.play);
        assertTrue(audio.get().isStopped());
        TextView status = screen.findViewById(R.id.track_title);
        assertEquals(app.getString(R.string.unable_to_play_track, "Episode 1"), status.getText().toString());
    }
}
