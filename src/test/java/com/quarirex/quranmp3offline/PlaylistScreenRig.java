package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A playlist section's screen, opened from the home screen on a fresh start, with its services run
 * as Android would run them: the screen binds the real AudioService and AudioCacheService, the
 * services it starts get its intents, and the podcast server (stubs/podcasts) is served on loopback.
 */
class PlaylistScreenRig {

    static final String X = "com.quarirex.quranmp3offline.";

    final Application app = RuntimeEnvironment.getApplication();
    // the web address of the section's folder on the server
    final String base;
    // when set, the feed the server sends instead of the file's
    volatile String feed;
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    private final HttpServer server;
    private final String root;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    PlaylistScreenRig(String section, String... tracks) throws IOException {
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
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        base = root + section + "/";
        for (String track : tracks) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + track), new MediaInfo(1000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(audio.get(), new Intent(X + "audio.action.START", null, app, AudioService.class));
        bind(cache.get(), new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Closes the screen and ends the services, which would hear later tests' broadcasts. */
    void stop() {
        if (controller != null) controller.pause().stop().destroy();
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
    <T extends Activity> T open(Class<T> type, int title) {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView sections = home.findViewById(R.id.sections);
        for (int i = 0; i < sections.getCount(); i++) {
            if (home.getString(title).equals(sections.getItemAtPosition(i))) shadowOf(sections).performItemClick(i);
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(type, started).setup();
        controller = opened;
        screen = opened.get();
        run();
        return opened.get();
    }

    /** Delivers what is due on the main thread and runs each service the app started, until all is done. */
    void run() {
        for (Intent intent; ; ) {
            ShadowLooper.idleMainLooper();
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                Class<IntentService> service = classOf(type);
                if (intent.getAction() != null && intent.getAction().endsWith("PlaylistManager.action.EXPAND")) {
                    // the track_base_url setting, pointed at this test's server
                    ReflectionHelpers.<Playlist>callStaticMethod(service, "getCurrentPlaylist").baseUrl = root;
                }
                ServiceController<IntentService> started = Robolectric.buildService(service, intent).create().startCommand(0, 1);
                Looper worker = ReflectionHelpers.getField(started.get(), "mServiceLooper");
                shadowOf(worker).idle();
                started.destroy();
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
    List<String> rows() {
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

    void click(int button) {
        screen.findViewById(button).performClick();
        run();
    }

    void menu(int item) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        run();
    }

    /** Long-presses the row and chooses the context menu item with this title. */
    void contextMenu(int row, int title) {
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
}
