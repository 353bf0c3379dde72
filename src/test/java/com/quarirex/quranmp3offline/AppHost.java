/*
 * A test builds one AppHost, which mounts shared storage, makes AsyncTasks run inline, starts the
 * loopback server and binds the two long-lived services. The test then starts screens with start,
 * open or openRow, acts with click, menu or contextMenu, reads rows, and calls close at the end.
 * Every action ends in run, which alternates idling the main looper with delivering started
 * services until none is left, so assertions see the settled state.
 */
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as Android would: screens bind the real AudioService and AudioCacheService, every
 * service the app starts gets its intent, and the podcast server (stubs/podcasts) is served on
 * loopback, where the track_base_url setting is pointed.
 */
final class AppHost {

    static final String X = "com.quarirex.quranmp3offline.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    // the podcast server's address, with a trailing slash
    final String base;
    // when set, the feed the server sends instead of the file's
    volatile String feed;
    private final HttpServer server;
    // the screens started, in order
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    AppHost() throws IOException {
        // Makes StorageUtils.isStorageAvailable() return true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs at once on the calling thread, so a task's result is
        // ready before run() idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Example: a request for /show/feed.xml gets feed when it is set, while /show/a.mp3 is
            // read from stubs/podcasts/show/a.mp3, relative to the test's working directory.
            byte[] body = feed != null && path.endsWith("feed.xml") ? feed.getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(Paths.get("stubs/podcasts" + path));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // These two services live as long as the host and take every start command; other started
        // services are built fresh in run().
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Screens that bind with an equal intent receive the service's own binder.
        bind(audio.get(), new Intent(X + "audio.action.START", null, app, AudioService.class));
        bind(cache.get(), new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    // a screen's bindService with intent connects it to service
    private void bind(Service service, Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Starts the screen with intent, then runs what it starts. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Handles the services the screen started while coming up, before the screen is returned.
        run();
        return controller.get();
    }

    /** Taps the section with this title on the home screen and opens the screen it starts. */
    <T extends Activity> T open(Class<T> type, int title) {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView sections = home.findViewById(R.id.sections);
        for (int i = 0; i < sections.getCount(); i++) {
            // Every item whose text equals the title is clicked, so the title should be unique
            // among the sections.
            if (home.getString(title).equals(sections.getItemAtPosition(i))) shadowOf(sections).performItemClick(i);
        }
        return started(home, type);
    }

    /** Taps the row of the screen's list and opens the screen it starts. */
    <T extends Activity> T openRow(Activity screen, int row, Class<T> type) {
        // Lays the list out first, since before layout the RecyclerView has no child rows to
        // click.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        return started(screen, type);
    }

    private <T extends Activity> T started(Activity screen, Class<T> type) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        // Fails the test unless the next activity the screen started is of type.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return start(type, started);
    }

    /** Delivers what is due on the main thread and runs each service the app started, until all is done. */
    void run() {
        // Ends only when idling the main looper leaves no started service; each service run can
        // post main-thread work and start more services, hence the loop.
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
                // For an EXPAND intent, the playlist that getCurrentPlaylist returns gets this
                // server as its baseUrl before the service runs; reflection fails the test if the
                // class has no such static method.
                if (intent.getAction() != null && intent.getAction().endsWith("PlaylistManager.action.EXPAND")) {
                    // the track_base_url setting, pointed at this host's server
                    Playlist template = ReflectionHelpers.callStaticMethod(service, "getCurrentPlaylist");
                    template.baseUrl = base;
                }
                // A fresh IntentService for each batch of intents, destroyed once they are
                // handled.
                ServiceController<IntentService> controller = Robolectric.buildService(service, intent).create();
                // The IntentService's private worker looper, reached by reflection.
                Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                // what was started meanwhile for the same service, such as a cancel, reaches it before its worker runs
                shadowOf(worker).pause();
                controller.startCommand(0, 1);
                while ((intent = shadowOf(app).peekNextStartedService()) != null && type.equals(intent.getComponent().getClassName())) {
                    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
                }
                // idle runs every queued intent on the worker in arrival order; the looper is
                // unpaused afterwards, and destroy then quits it.
                shadowOf(worker).idle();
                shadowOf(worker).unPause();
                controller.destroy();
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

    /** Each row of the screen's list as it shows: "> " before the current track, its title, ": " and its status. */
    List<String> rows(Activity screen) {
        // Idling first delivers pending main-thread work, such as broadcasts that update the list,
        // before the rows are read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact size of 480 by 2000 pixels; only rows that fit in that height are laid out and
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Example: the activated row titled T with status S reads "> T: S", and a row with no
            // status reads "T: ".
            rows.add((row.isActivated() ? "> " : "") + ((TextView) row.findViewById(R.id.row_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.row_status)).getText());
        }
        return rows;
    }

    void click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        run();
    }

    void menu(Activity screen, int item) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Fails when no toolbar item has this id or the menu does not handle it.
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        run();
    }

    /** Long-presses the row and chooses the context menu item with this title. */
    void contextMenu(Activity screen, int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        rows(screen);
        contextMenu(screen, list.getChildAt(row), title);
    }

    /** Long-presses the view and chooses the context menu item with this title. */
    void contextMenu(Activity screen, View view, int title) {
        assertTrue(view.performLongClick());
        // The context menu is read as the latest dialog shown, which the code takes to be an
        // AlertDialog listing the items.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        // Matches item text exactly; the assertion message lists the items shown.
        int index = items.indexOf(screen.getString(title));
        assertTrue(screen.getString(title) + " not in " + items, index >= 0);
        shadowOf(dialog).clickOnItem(index);
        run();
    }

    /** Ends the screen and the services, whose receivers would hear the next tests' broadcasts. */
    void close() {
        // Every screen started, in order, is paused, stopped and destroyed.
        for (ActivityController<? extends Activity> screen : opened) screen.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        // registerCache is static, so its registration would outlive the host; null is registered
        // before the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
