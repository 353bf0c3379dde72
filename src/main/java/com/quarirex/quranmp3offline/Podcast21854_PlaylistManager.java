/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome with in-process local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading goes through loadPlaylist and a PlaylistStore, expansion builds a playlist from
 * four string-array resources with a PlaylistExpander, and saving writes through savePlaylist.
 * Each phase is recorded by setStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers. The static currentPlaylist is the
 * hand-off between steps: a successful load or expansion stores it before broadcasting, and expand
 * and save read it as input, so a load, an expansion or setCurrentPlaylist must come first. Cancel
 * requests are caught in onStartCommand on the main thread, which is why the store, the expander
 * and the flag are volatile.
 */
package com.quarirex.quranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.quarirex.quranmp3offline.Playlist.PlaylistExpander;
import com.quarirex.quranmp3offline.Playlist.PlaylistStore;
import com.quarirex.quranmp3offline.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.quarirex.quranmp3offline.PlaylistStatus.*;

public class Podcast21854_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on; ACTION_CANCEL is also checked in onStartCommand,
     * before the intent is queued.
     */
    static final String ACTION_PREFIX = "com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions are sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get them.
     */
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String EXTRA_PREFIX = "com.quarirex.quranmp3offline.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Resource IDs of the string arrays passed to the expander as files, titles, descriptions and
     * track types; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * The save happens only when this flag is true and the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() in not-loaded and error broadcasts, so a receiver can tell,
     * for example, STALE from NOT_FOUND.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Key under which setStatus stores the latest status name in the PREFS_NAME preferences.
     */
    static private final String PREF_STATUS = "STATUS";
    /**
     * The action prefix minus its trailing dot, i.e.
     * "com.quarirex.quranmp3offline.Podcast21854.PlaylistManager".
     */
    static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));

    /**
     * Replaced on each call to loadPlaylist and savePlaylist, and read from the main thread by
     * onDestroy and onStartCommand.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate; every broadcast helper uses it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it stays set across service instances for as long as the process lives; written
     * by the broadcast helpers and by setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    /**
     * Only a cancel request sets this, and nothing resets it, so later load or expand intents
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status; the broadcast extras and the SAVING check in
     * onDestroy read it.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Podcast21854_PlaylistManager() {
        super("Podcast21854_PlaylistManager");
    }

    /**
     * Returns the status last written by any instance, or UNKNOWN when the key is absent; a stored
     * string that is not an enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 skips the staleness check, so a
     * saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Podcast21854_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sets the field first, then commits the preference synchronously with commit(), so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference(PREF_STATUS, status);
    }

    private void writeStatusPreference(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                editor.commit();
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Cancel a pending or running load unless the playlist is being saved */
        if (
                status != SAVING
                        && playlistStore != null
                        && (playlistStore.isPending() || playlistStore.isRunning())
        ) {
            playlistStore.state = StoreState.CANCELLED;
        }
        /*
         * If the playlist manager is to be destroyed while expanding a playlist, set the expander
         * to be cancelled.
         */
        if (
                playlistExpander != null
                        && (playlistExpander.isPending() || playlistExpander.isRunning())
        ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; at most one action flag can be true, and a
     * null intent or an unknown action changes nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = this;
        Resources resources = null;
        if (intent != null) {
            final String action = intent.getAction();
            final boolean load = ACTION_LOAD.equals(action);
            boolean expand = ACTION_EXPAND.equals(action);
            final boolean save = ACTION_SAVE.equals(action);
            final boolean cancel = ACTION_CANCEL.equals(action);
            if (load) {
                // LOADING is then refined by loadPlaylist to FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING, and cancellation overrides it with CANCELLED_LOADING.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                /* Defaults to one day */
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS
                );

                Playlist playlist = null;
                // A null or empty filename is reported as ERROR_LOADING without creating a store.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because a cancel can arrive on the main thread while
                    // load runs, and any result is then dropped; an expander left cancelled by an
                    // earlier request also counts.
                    if (
                            cancelled
                                    || (playlistStore != null && playlistStore.isCancelled())
                                    || (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(CANCELLED_LOADING);
                        playlist = null;
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
                        // the receiver which one.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (expand) {
                Playlist playlist = null;
                // The source of the expansion is whatever currentPlaylist holds when this intent
                // is handled; null gives ERROR_EXPANDING.
                setStatus(EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistID = sourcePlaylist.id;
                    final int filesResourceID = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceID = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceID = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true gives saveAfter true, and
                    // savePlaylist then reports ERROR_SAVING; an empty filename gives false
                    // whatever the flag.
                    final boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work and returns at once.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, playlistID);
                        return;
                    } else if ((resources = context
                            .getResources()) != null) {
                        // The expander takes the source's id and name, and the next lines copy
                        // author, image URL, category and base URL onto it before expand runs.
                        playlistExpander = new PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.name);
                        if (playlistExpander != null) {
                            // The four arrays are passed to expand in this order: files, titles,
                            // descriptions, track types.
                            String[] files = resources
                                    .getStringArray(filesResourceID), titles = resources
                                    .getStringArray(titlesResourceID), descriptions = resources
                                    .getStringArray(descriptionsResourceID), trackTypes = resources
                                    .getStringArray(trackTypesResourceID);
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.baseUrl = sourcePlaylist.baseUrl;
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes).getPlaylist();
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is tested before success, so a playlist produced by an expander
                    // cancelled during expand is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        playlist = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // On success AudioService is notified before the broadcast, and
                        // broadcastPlaylistExpanded replaces currentPlaylist; a requested save
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Also reached when getResources returns null, because playlist is still
                        // null then.
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }

            } else if (save) {
                setStatus(SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist sets the status again and
                // rejects a null playlist or filename.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (cancel) {
                /* Cancelling is handled in onStartCommand */
            }
        }
    }

    /**
     * Replaces playlistStore so that a cancel can reach it, calls load, and calls readPlaylist
     * only when the store was not cancelled and the data is not stale. It returns null for a
     * cancelled, stale, missing or unreadable file, and the status says which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.isCancelling()) {
                    /* Loading was cancelled: return no playlist */
                } else {
                    // Example: a max age of 86,400,000 ms and a timestamp two days old give an age
                    // of 172,800,000, which is STALE and returns null; a timestamp later than now
                    // gives a negative age, which is also STALE.
                    long age = now - playlistStore.timestamp;
                    if (
                            maxAgeMillisecs > 0
                                    && (age < 0 || age > maxAgeMillisecs)
                    ) {
                        /*
                         * The playlist was saved too long ago. Skip it
                         * and force a new expansion.
                         */
                        setStatus(STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // extends it; a missing file gives NOT_FOUND rather than an error.
                setStatus(NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);

            }
        }
        return playlist;
    }

    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
     * busy with an earlier one, so cancelling here reaches a running load or expansion. The cancel
     * intent is still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) playlistStore.state = StoreState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the playlist in currentPlaylist before sending, so a receiver calling
     * getCurrentPlaylist sees it; playlist must not be null, because its id is read.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets the receiver tell why no playlist was returned.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, it sets currentPlaylist first, but it carries only the playlist
     * ID and no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so setStatus must be called before this; the filename
     * and ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * playlistStore with a store wrapping the playlist, which onDestroy leaves alone while the
     * status is SAVING, and broadcasts either SAVED or, on IOException, ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (
                playlist == null
                        || filename == null
                        || "".equals(filename)
        ) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }
}
