/*
 * Exercises the download cache against a loopback HttpServer that serves a fixed track body, or an
 * HTML page for .html paths. The service queues work and starts FileDownloader, AudioCacheLoader
 * or AudioCacheSaver. The test picks up each start with start() and drains its worker with
 * finish(). Every watched local broadcast is collected in broadcasts and searched newest-first by
 * received(). The release latch stalls "slow" bodies so that a cancel can land mid-transfer.
 */
package com.quarirex.quranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.quarirex.quranmp3offline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives AudioCacheService through its own API against a track server on loopback. The services it
 * starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) are run as Android would run them,
 * and their work is waited for on their own worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix shared by the app's actions and extra keys, for example X + "extra.FROM_URI".
     */
    private static final String X = "com.quarirex.quranmp3offline.";
    /**
     * Downloads are checked against this length: the file size and the TOTAL_BYTES extra must both
     * equal 20000.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down once. A handler for a "slow" path waits on it for at most 10 seconds before
     * sending the remaining 19000 bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any AsyncTask the code runs executes inline on the calling thread, so there is no extra
        // thread to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the OS choose a free port, and url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full 20000 bytes, HTML answers included. The
            // response type alone is what separates them.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed at once, so the client is already reading when
                // a slow track stalls.
                body.write(TRACK, 0, 1000);
                body.flush();
                // "slow" tracks send the rest once the test lets them
                if (exchange.getRequestURI().getPath().contains("slow")) release.await(10, TimeUnit.SECONDS);
                body.write(TRACK, 1000, TRACK.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT only match with it added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but never sent a start command; the tests call its methods
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Released first so that no handler thread is left waiting out the full 10 seconds while
        // the server stops.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The cache registration is static and would otherwise carry into the next test, including
        // the AudioServiceTest cases that register their own.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the next service of this type that the app started, as Android would. */
    private <T extends Service> ServiceController<T> start(Class<T> type) {
        Intent intent;
        do {
            // Pops recorded start intents in order and drops those for other services, so a
            // skipped intent is lost to later checks. The assertion fails with the type's name
            // once the queue runs dry.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Start id 1. For an IntentService, onStartCommand only queues the intent on its worker,
        // so nothing has run yet when this returns.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the service's worker to do all it was given, then delivers its broadcasts. */
    private static void finish(ServiceController<? extends IntentService> started) {
        // IntentService keeps its worker looper in the private field mServiceLooper. Idling that
        // looper runs every queued intent and returns once the worker is idle.
        Looper worker = ReflectionHelpers.getField(started.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Destroying the service lets it end as Android would. Idling the main looper then
        // delivers the broadcasts that LocalBroadcastManager posted there.
        started.destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The last broadcast of this action whose extra has this value. */
    private Intent received(String action, String extra, String value) {
        // Searches newest first, so a key with many PROGRESS broadcasts yields the latest one. The
        // extra is looked up as X + "extra." + extra.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            Intent intent = broadcasts.get(i);
            if (intent.getAction().equals(X + action) && value.equals(intent.getStringExtra(X + "extra." + extra))) return intent;
        }
        throw new AssertionError(action + " with " + extra + " " + value + " not broadcast");
    }

    private Intent received(String action, String key) {
        // Most broadcasts name the track by its URL in FROM_URI.
        return received(action, "FROM_URI", key);
    }

    @Test
    public void downloadFetchesTheTrackReportsProgressAndPlaysIt() {
        String key = url("001.mp3");
        // The PendingIntent is the action to take after the download. Once the track is saved, the
        // service fires it, and it shows up as a started service with the PLAY action.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(X + "audio.action.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(key, false, true, play));
        // download returns true when the track is queued, and the status stays QUEUED until the
        // downloader runs.
        assertEquals(CacheStatus.QUEUED, service.getStatus(key));
        finish(start(FileDownloader.class));

        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(key));
        assertTrue(service.isDownloaded(key));
        File file = new File(service.getFilePath(key));
        assertEquals(TRACK.length, file.length());
        // The transfer writes to a ".tmp" sibling, and none is left behind once the final file is
        // complete.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        Intent progress = received("FileDownloader.broadcast.PROGRESS", key);
        // TOTAL_BYTES equals the response's declared length of 20000.
        assertEquals(TRACK.length, progress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED", key).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(X + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked again, the track is already there: nothing is fetched and the notification stays gone
        assertTrue(service.download(key, false));
        // ALREADY_IN_CACHE goes through LocalBroadcastManager, so only idling the main looper
        // delivers it. No FileDownloader start is recorded this time.
        ShadowLooper.idleMainLooper();
        received("AudioCache.broadcast.ALREADY_IN_CACHE", key);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerEndsInAnErrorThatNamesTheTrack() {
        // The .html ending makes the server answer with text/html, and the expected message is the
        // resource formatted with that type.
        String key = url("002.html");
        assertTrue(service.download(key, false));
        finish(start(FileDownloader.class));

        assertEquals(CacheStatus.ERROR, service.getStatus(key));
        assertFalse(service.isDownloaded(key));
        String message = received("AudioCache.broadcast.ERROR", key).getStringExtra(X + "extra.ERROR_MESSAGE");
        assertEquals(app.getString(R.string.error_unacceptable_content_type, "text/html"), message);
        assertFalse(new File(service.getFilePath(key) + ".tmp").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        // "slow" stalls the response after 1000 bytes, so the cancel arrives while the transfer is
        // still open.
        String key = url("003-slow.mp3");
        assertTrue(service.download(key, false));
        ServiceController<FileDownloader> downloader = start(FileDownloader.class);
        // Cancelling only records a CANCEL start intent. The test delivers it to the running
        // downloader with start id 2, then releases the server so the blocked read can return.
        service.cancelDownload(key);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(X + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        release.countDown();
        finish(downloader);

        assertEquals(CacheStatus.CANCELLED, service.getStatus(key));
        // STATUS_CHANGE names the track in FILE rather than FROM_URI, hence the three-argument
        // lookup.
        assertEquals(CacheStatus.CANCELLED.name(), received("AudioCache.broadcast.STATUS_CHANGE", "FILE", key).getStringExtra(X + "extra.STATUS"));
        assertFalse(new File(service.getFilePath(key)).exists());
        assertFalse(new File(service.getFilePath(key) + ".tmp").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteCacheRemovesTheDownloadedFile() throws Exception {
        String key = url("004.mp3");
        // The file is made by hand and marked completed and DOWNLOADED, so deleteCache is tested
        // without any downloader running.
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setCompleted(key, true);
        service.setStatus(key, CacheStatus.DOWNLOADED);

        assertTrue(service.deleteCache(key));
        // DELETED is delivered only when the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertEquals(file.getPath(), received("AudioCache.broadcast.DELETED", key).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(service.isDownloaded(key));
        // After the delete the status falls back to READY, not CANCELLED or ERROR.
        assertEquals(CacheStatus.READY, service.getStatus(key));
    }

    @Test
    public void savedStatusesAndPositionsComeBackWithTheOldScreenCacheMergedIn() throws Exception {
        // selectCache starts AudioCacheLoader. Finishing it before any save makes this first load
        // find no file.
        service.selectCache("audio_cache.dat");
        finish(start(AudioCacheLoader.class)); // no file yet
        service.setProgressAndStatus("http://host/a.mp3", 61000, CacheStatus.PAUSED);
        service.setCompleted("http://host/b.mp3", true);
        service.setStatus("http://host/b.mp3", CacheStatus.DOWNLOADED);
        // requestSave starts AudioCacheSaver, which broadcasts SAVED with the file name once it
        // has written the file.
        AudioCacheService.requestSave(app, service);
        finish(start(AudioCacheSaver.class));
        received("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat");

        // an older screen's cache file
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress("http://host/c.mp3", 7000);
        old.save(app, "Podcast21854_cache.dat");

        // a new process: a fresh service loads the file, then merges the old one in and deletes it
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectCache("audio_cache.dat");
        finish(start(AudioCacheLoader.class));
        // The merge runs through AudioCacheLoader again, hence a second start and finish.
        service.mergeAndDelete("Podcast21854_cache.dat");
        finish(start(AudioCacheLoader.class));

        // Entries from both files are present, and the old screen's file is gone.
        assertEquals(CacheStatus.PAUSED, service.getStatus("http://host/a.mp3"));
        assertEquals(61000, service.getProgress("http://host/a.mp3"));
        assertTrue(service.isDownloaded("http://host/b.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus("http://host/b.mp3"));
        assertEquals(7000, service.getProgress("http://host/c.mp3"));
        assertFalse(app.getFileStreamPath("Podcast21854_cache.dat").exists());
    }
}
