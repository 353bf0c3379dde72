/*
 * Drives the Podcast21854, Podcast21026 and Audio90181 playlist managers by calling onHandleIntent
 * directly with the intents their screens send. It reads the outcome three ways: the local
 * broadcasts caught by receiver, the status each manager class reports, and the current playlist
 * each class keeps. setUp starts a loopback HTTP server over stubs/podcasts so feed and track
 * fetches stay on this machine, and registers receiver for every result action of every section.
 * tearDown undoes both. Tests clear broadcasts for each section, so received(i) counts from that
 * section's first broadcast.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The three playlist managers, driven through the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix shared by every action, every extra key and every detail screen name built
     * below.
     */
    private static final String X = "com.quarirex.quranmp3offline.";
    private static final String EXTRA = X + "PlaylistManager.extra.";
    /**
     * The order matters: the expand test pairs each entry with the row of expected at the same
     * index.
     */
    private static final String[] SECTIONS = {"Podcast21854", "Podcast21026", "Audio90181"};

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps every broadcast in arrival order. run idles the main looper before a test reads them,
     * since LocalBroadcastManager hands queued broadcasts out there.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    // when set, the server holds back its answers until released
    private volatile CountDownLatch asked, release;

    @Before
    public void setUp() throws IOException {
        // the podcast server: the files under stubs/podcasts, as the README serves them
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // When release is set, the handler first counts down asked so the test knows a request is
        // in flight, then waits up to 10 s for release. The file read is the request path under
        // stubs/podcasts; for example, /Podcast21026/intro.wav reads
        // stubs/podcasts/Podcast21026/intro.wav. A missing file or an interrupted wait gives a 404
        // with no body.
        server.createContext("/", exchange -> {
            try {
                if (release != null) {
                    asked.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                byte[] body = Files.readAllBytes(Paths.get("stubs/podcasts" + exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (IOException | InterruptedException e) {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if each of its categories is in the filter, so DEFAULT is
        // added. The loops add 3 sections × 5 results = 15 actions, such as X +
        // Podcast21026.PlaylistManager.broadcast.ERROR.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String section : SECTIONS) {
            for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(X + section + ".PlaylistManager.broadcast." + result);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void expandBuildsEachSectionFromItsArraysAndSavesIt() {
        String[][] expected = {
                {"Episode 1 " + base + "Podcast21854/episode1.wav", "Episode 2 " + base + "Podcast21854/episode2.wav",
                        "Welcome " + base + "Podcast21854/welcome.wav"},
                {"Introduction " + base + "Podcast21026/intro.wav", "Episode 1 " + base + "Podcast21026/episode1.wav"},
                {"Track 1 Audio90181/track1.wav", "Track 2 Audio90181/track2.wav", "Live stream " + base + "Audio90181/live"}};
        // The service is given its own build of the section's template, separate from the
        // published one, so assertSame shows whether the manager passes its expanded list to the
        // service.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (int s = 0; s < SECTIONS.length; s++) {
            String section = SECTIONS[s];
            broadcasts.clear();
            publishTemplate(section);
            audio.get().setPlaylist(template(section).build());
            IntentService manager = run(section, expandIntent(section), null);
            // the service, on an earlier copy of the section's list, goes on with the expanded one
            assertSame(current(section), audio.get().getPlaylist());
            // EXPAND with SAVE_AFTER_EXPANDING gives two broadcasts in order: EXPANDED, which
            // carries the template's id, then SAVED.
            assertEquals(section + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", received(0));
            assertEquals(section + "/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(section + ".PlaylistManager.broadcast.PLAYLIST_SAVED", received(1));
            assertEquals(PlaylistStatus.SAVED, status(manager));

            Playlist playlist = current(section);
            List<String> tracks = new ArrayList<>();
            // Each track reads as title, a space, then uri. Audio90181's first two are bundled
            // assets, so their uri has no server address, while its live stream is on the server.
            for (int i = 0; i < playlist.size(); i++) tracks.add(playlist.get(i).title + " " + playlist.get(i).uri);
            assertEquals(List.of(expected[s]), tracks);
        }
        audio.destroy();
        // a feed's episode carries what the feed tells of it
        AudioItem episode = current("Podcast21026").get(1);
        assertEquals(AudioItem.TrackType.REMOTE, episode.type);
        assertEquals("The placeholder episode", episode.description);
        assertEquals(1706898600000L, DateParser.parse(episode.year).getTime());
        assertEquals(1, episode.duration);
        assertEquals("Quran MP3 Offline", episode.author);
        assertTrue(current("Audio90181").get(0).isAsset());
    }

    @Test
    public void loadGivesTheSavedPlaylistWhileFreshElseSaysWhyNot() throws InterruptedException {
        for (String section : SECTIONS) {
            broadcasts.clear();
            // The saved list is built straight from the resource arrays, without EXPAND. It also
            // gets a repeat mode and a current index, so the load must bring those back too.
            Playlist saved = template(section).fromResources(context, array(section, "files"),
                    array(section, "titles"), array(section, "descriptions"), array(section, "types")).build();
            saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            saved.setCurrentIndex(0);
            setCurrent(section, saved);
            // SAVE writes the manager's current playlist to FILENAME, and its SAVED broadcast is
            // index 0 for the LOADs that follow.
            IntentService manager = run(section, action(section, "SAVE").putExtra(EXTRA + "FILENAME", file(section)), null);
            assertEquals(PlaylistStatus.SAVED, status(manager));

            // With the current list cleared, the loaded one can only come from the file.
            setCurrent(section, null);
            run(section, action(section, "LOAD").putExtra(EXTRA + "FILENAME", file(section)), manager);
            assertEquals(section + ".PlaylistManager.broadcast.PLAYLIST_LOADED", received(1));
            assertEquals(PlaylistStatus.FRESH, status(manager));
            Playlist loaded = current(section);
            assertTrue(loaded.isEqual(saved));
            assertEquals(saved.detailActivity, loaded.detailActivity);
            assertEquals(saved.baseUrl, loaded.baseUrl);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(0, loaded.getCurrentIndex());

            // After 20 ms the file is older than the 10 ms MAX_AGE_MILLISECS given next, so the
            // load is refused as STALE rather than FRESH.
            Thread.sleep(20);
            run(section, action(section, "LOAD").putExtra(EXTRA + "FILENAME", file(section))
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), manager);
            assertEquals(section + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", received(2));
            assertEquals("STALE", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, status(manager));

            // A name with no saved file gives NOT_FOUND, the fourth broadcast of this section.
            run(section, action(section, "LOAD").putExtra(EXTRA + "FILENAME", "absent.json"), manager);
            assertEquals(section + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", received(3));
            assertEquals("NOT_FOUND", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, status(manager));
        }
    }

    @Test
    public void cancelDuringAnExpandEndsItCancelled() throws InterruptedException {
        // the two podcast sections fetch a feed, so their expand can be caught while it waits
        for (String section : new String[] {"Podcast21854", "Podcast21026"}) {
            broadcasts.clear();
            // asked lets the test wait until the feed request has reached the server, and release
            // lets the server answer it.
            asked = new CountDownLatch(1);
            release = new CountDownLatch(1);
            Playlist before = publishTemplate(section);
            IntentService manager = Robolectric.buildIntentService(manager(section)).create().get();
            // The expand runs on its own thread because it blocks on the server. Meanwhile the
            // test thread checks EXPANDING and sends CANCEL through onStartCommand with start id
            // 2.
            Thread worker = new Thread(() -> handle(manager, expandIntent(section)));
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            assertEquals(PlaylistStatus.EXPANDING, status(manager));
            manager.onStartCommand(action(section, "CANCEL"), 0, 2);
            // Releasing only after the cancel means the expand resumes already cancelled. join
            // waits up to 10 s, and the main looper is then idled so the ERROR broadcast is
            // delivered.
            release.countDown();
            worker.join(10000);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(section + ".PlaylistManager.broadcast.ERROR", received(0));
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(manager));
            assertSame(before, current(section));
        }
    }

    @Test
    public void aFeedThatCannotBeHadEndsTheExpandInError() {
        Playlist.PlaylistExpander template = template("Podcast21854");
        // base + moved/ sends the feed request to paths under stubs/podcasts/moved, which the
        // server answers with 404 when no such file exists.
        template.baseUrl = base + "moved/";
        Playlist before = template.build();
        setCurrent("Podcast21854", before);
        IntentService manager = run("Podcast21854", expandIntent("Podcast21854"), null);
        assertEquals("Podcast21854.PlaylistManager.broadcast.ERROR", received(0));
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(manager));
        assertSame(before, current("Podcast21854"));
    }

    /**
     * Builds a new expander on each call, so callers never share one. It first checks that the
     * default baseUrl is the track_base_url string, then points it at this server.
     */
    private Playlist.PlaylistExpander template(String section) {
        // as the screen sets it up, with the web addresses on this test's server
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        assertEquals(context.getString(R.string.track_base_url), template.baseUrl);
        template.baseUrl = base;
        template.id = section + "/playlist";
        template.detailActivity = X + section + "_Episode";
        return template;
    }

    private Playlist publishTemplate(String section) {
        Playlist template = template(section).build();
        setCurrent(section, template);
        return template;
    }

    private Intent expandIntent(String section) {
        return action(section, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(section, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(section, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(section, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(section, "types"))
                .putExtra(EXTRA + "FILENAME", file(section)).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent action(String section, String action) {
        // An explicit intent naming the section's manager class, with an action such as X +
        // Podcast21854.PlaylistManager.action.EXPAND.
        return new Intent(X + section + ".PlaylistManager.action." + action, null, context, manager(section));
    }

    private int array(String section, String name) {
        // Looks up an array resource by name, such as Podcast21854_track_files. getIdentifier
        // gives 0 when no such array exists.
        return context.getResources().getIdentifier(section + "_track_" + name, "array", context.getPackageName());
    }

    private static String file(String section) {
        return section + "_playlist.json";
    }

    private static Class<? extends IntentService> manager(String section) {
        // Any name other than the two podcast sections maps to the Audio90181 manager.
        return section.equals("Podcast21854") ? Podcast21854_PlaylistManager.class
                : section.equals("Podcast21026") ? Podcast21026_PlaylistManager.class : Audio90181_PlaylistManager.class;
    }

    // hands intent to the manager's worker (a new one where manager is null), then delivers its broadcasts
    private IntentService run(String section, Intent intent, IntentService manager) {
        if (manager == null) manager = Robolectric.buildIntentService(manager(section)).create().get();
        handle(manager, intent);
        // handle returns only when the request is done, so idling afterwards delivers everything
        // it sent.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private static void handle(IntentService manager, Intent intent) {
        // onHandleIntent is protected, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", from(Intent.class, intent));
    }

    private static PlaylistStatus status(IntentService manager) {
        // readStatus, getCurrentPlaylist and setCurrentPlaylist are static on each manager class,
        // so they are reached by class rather than by instance. readStatus takes the manager as
        // its context.
        return ReflectionHelpers.callStaticMethod(manager.getClass(), "readStatus", from(ContextWrapper.class, manager));
    }

    private static Playlist current(String section) {
        return ReflectionHelpers.callStaticMethod(manager(section), "getCurrentPlaylist");
    }

    private static void setCurrent(String section, Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager(section), "setCurrentPlaylist", from(Playlist.class, playlist));
    }

    // the action of the i-th broadcast of this test, without the package
    private String received(int i) {
        // For example, X + Podcast21854.PlaylistManager.broadcast.PLAYLIST_SAVED becomes
        // Podcast21854.PlaylistManager.broadcast.PLAYLIST_SAVED.
        return broadcasts.get(i).getAction().substring(X.length());
    }
}
