/*
 * Plays a Playlist on a MediaPlayer and reports every change by local broadcast. Screens bind the
 * service and send started intents; onStartCommand routes PLAY, PAUSE, STOP, previous and next,
 * and a PLAY for a playlist not held yet waits in loadThenPlay for the manager's PLAYLIST_LOADED
 * broadcast. load builds a new player per track, prepareAsync leads to onPrepared, which seeks and
 * starts, and onCompletion advances through the playlist. setState mirrors the service's state
 * into the playlist's playbackState. Everything runs on the main thread, which handOver posts to.
 */
package com.quarirex.quranmp3offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the audio screens hand it, track by track, and tells them what it does through
 * local broadcasts. The screens bind it (START) and command it with started intents: PLAY, PAUSE,
 * STOP, previous and next. A bundled track plays from the playlist's asset folder, a remote one from
 * the audio cache once it is downloaded there, or else streams.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PREFIX = "com.quarirex.quranmp3offline.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String EXTRA_PREFIX = "com.quarirex.quranmp3offline.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_PREFIX = "com.quarirex.quranmp3offline.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // the audio cache shared by all screens
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    // the running service, for the static hooks the playlist managers call
    private static AudioService instance;
    // the playlist a manager loaded or expanded last, handed over on its worker thread
    private static volatile Playlist handedOver;

    // which kind of screen commands playback (the audio screens use 2)
    int playerType;
    // the index of the track loaded into the player, -1 for none
    int currentIndex = -1;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist being played; null until a caller sets one or a loaded one is taken over.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True from onPrepared until releasePlayer; position, duration and immediate seeks depend on
     * it.
     */
    private boolean prepared;
    /**
     * streaming and fromCache are set only for remote tracks in load, and both are cleared
     * whenever the player is released.
     */
    private boolean streaming;
    private boolean fromCache;
    /**
     * A start position in ms that onPrepared applies; -1 for none.
     */
    private int pendingSeek = -1;
    // a screen has handed this service work; a stopped service that is not active ends itself
    private boolean active;
    // a PLAY for a playlist this service does not hold yet, waiting for its manager to load it
    private Intent pendingPlay;
    private String pendingTitle;
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the runnable handOver posts can reach the service; onDestroy clears it only
        // while no newer instance has replaced it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding drops the active flag: a stopped service ends now, a playing one ends later
        // when stop runs. Returning false means onRebind is not called on a later bind.
        active = false;
        if (state == PlaybackState.Stopped) stopSelf();
        return false;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (loadReceiver != null) broadcastManager.unregisterReceiver(loadReceiver);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // The load path is taken only when the intent names a playlist id, a load
            // PendingIntent and the manager's prefix, and the held playlist is missing or has
            // another id; any other PLAY goes to the held playlist.
            if (id != null && loadIntent != null && managerPrefix != null && (playlist == null || !id.equals(playlist.id))) {
                loadThenPlay(intent, loadIntent, managerPrefix);
            } else {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist's own index may differ from the track in the player, such as after
                // a handover, so it is reset to currentIndex before stepping; when previous
                // returns false nothing changes.
                playlist.setCurrentIndex(currentIndex);
                if (playlist.previous()) load(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.setCurrentIndex(currentIndex);
                // Passes MANUAL where onCompletion passes TRACK_END, so Playlist can tell a skip
                // from a track ending.
                if (playlist.next(Playlist.AdvanceType.MANUAL)) load(playlist.getCurrentIndex(), -1);
            }
        }
        // START_NOT_STICKY: the system does not restart a killed service to replay commands.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // the track in the player keeps its place in the new playlist, or has none there
        if (playlist != this.playlist) currentIndex = playlist != null && currentItem != null ? playlist.indexOf(currentItem) : -1;
        this.playlist = playlist;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped, not kept for a later one.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // the player holds a prepared track, so its position and duration are known
    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return fromCache;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, else its address; the title a pending PLAY carries; else no_track. */
    public String getNowPlayingTitle() {
        if (currentItem == null) return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    // in ms, -1 when no track is prepared
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    // in ms, -1 when no track is prepared
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the current track to ms, or, while it is still preparing, starts it there. */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            sendPosition(ms);
        } else if (player != null) {
            pendingSeek = ms;
        }
    }

    /** A manager has loaded playlist: where it is the one being played, play on from it. */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A manager has expanded playlist: where it is the one being played, play on from it. */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // the managers call from their worker thread; the service takes the playlist on the main one
    private static void handOver(final Playlist playlist) {
        // Null playlists are ignored. handedOver is written at once, before the post, so
        // loadThenPlay's receiver reads the latest one even if the posted runnable has not run
        // yet.
        if (playlist == null) return;
        handedOver = playlist;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Once the service is destroyed instance is null and the posted handover does
                // nothing.
                if (instance != null) instance.playOnFrom(playlist);
            }
        });
    }

    // takes a new instance of the playlist being played, with the current track's place in it
    private void playOnFrom(Playlist newPlaylist) {
        // Nothing happens with no playlist playing, for the very same object, or for a playlist
        // that isSameAs reports as a different one.
        if (playlist == null || playlist == newPlaylist || !playlist.isSameAs(newPlaylist)) return;
        setPlaylist(newPlaylist);
        // setPlaylist has already found the current track's index in the new playlist, or -1, and
        // the playlist takes that index and the current state so it reflects the player.
        newPlaylist.setCurrentIndex(currentIndex);
        newPlaylist.playbackState = state;
    }

    // fires the manager's load intent and plays once the manager reports the playlist loaded
    private void loadThenPlay(Intent play, PendingIntent loadIntent, String managerPrefix) {
        // Only one PLAY waits at a time: a newer one replaces the pending intent, its title and
        // its receiver.
        pendingPlay = play;
        pendingTitle = play.getStringExtra(EXTRA_TITLE);
        // getNowPlayingTitle returns the pending title only while no track is current.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        if (loadReceiver != null) broadcastManager.unregisterReceiver(loadReceiver);
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is one-shot: it unregisters itself on the first PLAYLIST_LOADED
                // from that manager.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                Intent play = pendingPlay;
                pendingPlay = null;
                pendingTitle = null;
                Playlist loaded = handedOver;
                String id = play != null ? play.getStringExtra(EXTRA_PLAYLIST_ID) : null;
                // The broadcast carries no playlist; the one handed over last is used only if its
                // id is the one the PLAY asked for, otherwise the PLAY is dropped.
                if (loaded != null && loaded.id != null && loaded.id.equals(id)) {
                    setPlaylist(loaded);
                    play(play);
                }
            }
        };
        // The filter takes the manager's prefix, so only that manager's load broadcast is heard;
        // its broadcast must carry CATEGORY_DEFAULT to match this filter.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // The receiver is registered before the send, so an answer that comes quickly is not
            // missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent undoes the wait and broadcasts an error naming the title
            // getNowPlayingTitle gives.
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            pendingPlay = null;
            sendError(getString(R.string.unable_to_play_track, getNowPlayingTitle()));
        }
    }

    private void play(Intent intent) {
        // A PLAY without PLAYER_TYPE keeps the last type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null || playlist.size() == 0) return;
        // Without TRACK_INDEX the playlist's own current index is used; e.g. -1, or an index past
        // the end, becomes 0 below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // with no track chosen, play starts at the first
        if (!playlist.isValidIndex(index)) index = 0;
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // A matching index is not enough: the item there must still match the loaded one, since
        // the playlist may have been replaced since it was loaded.
        if (player != null && index == currentIndex && AudioItem.areSame(playlist.get(index), currentItem)) {
            // the track is in the player already: play on from where it is, or from SEEK_TO
            if (seekTo >= 0) seekTo(seekTo);
            if (isPrepared()) {
                if (state != PlaybackState.Playing) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
            } else {
                // A track still preparing, even one paused meanwhile, goes back to Preparing so
                // that onPrepared starts it.
                setState(PlaybackState.Preparing);
            }
            return;
        }
        // Any other track, or no player at all, means a fresh load, with SEEK_TO as its start
        // position or -1 for none.
        load(index, seekTo);
    }

    private void pause() {
        // Only a playing player is paused; in any other state nothing is running.
        if (state == PlaybackState.Playing) player.pause();
        // a track still preparing stays paused once prepared
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // When no screen has marked the service active, STOP ends the service as well.
        if (!active) stopSelf();
    }

    // loads the track at index into a new player, which starts it once prepared
    private void load(int index, int seekTo) {
        // Releasing first also clears prepared, streaming and fromCache, so nothing from the old
        // track leaks into the new one.
        releasePlayer();
        AudioItem item = playlist.get(index);
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        // The track change and title are broadcast before preparing starts, so screens hear of it
        // while the track still buffers.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // e.g. folder "audio" and uri "001.mp3" give "audio/001.mp3"; a null or empty
                // folder leaves the uri as the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else if (item.isRemote()) {
                // A remote track plays its cached file when one exists and otherwise streams from
                // its address; the two flags record which.
                String path = getCachedPath(item.uri);
                fromCache = path != null;
                streaming = !fromCache;
                player.setDataSource(fromCache ? path : item.uri);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // The state becomes Preparing before prepareAsync, so a pause that comes before
            // onPrepared keeps the track from starting.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    // the file of a remote track downloaded into the audio cache, or null
    private static String getCachedPath(String uri) {
        // The cache registered under AUDIO_CACHE_FILENAME decides; a track marked downloaded whose
        // file is gone is streamed instead.
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        if (cache == null || !cache.isDownloaded(uri)) return null;
        String path = cache.getFilePath(uri);
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive positions are applied, since a prepared track already starts at 0.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
            sendPosition(pendingSeek);
        }
        pendingSeek = -1;
        // Only a track still wanted, in state Preparing, starts; a Paused state leaves it prepared
        // but silent.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's index is reset to the finished track so next counts from it; with no next
        // track, or no playlist, the service stops.
        if (playlist != null) playlist.setCurrentIndex(currentIndex);
        if (playlist != null && playlist.next(Playlist.AdvanceType.TRACK_END)) {
            load(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        fail();
        return true;
    }

    // the current track cannot be played: the player goes, and the screens are told why
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.unable_to_play_track, getNowPlayingTitle()));
    }

    private void releasePlayer() {
        // A released MediaPlayer cannot be used again, so the field is cleared along with the
        // flags that describe it.
        if (player != null) player.release();
        player = null;
        prepared = false;
        streaming = false;
        fromCache = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist's playbackState mirrors the service's, so code holding only the playlist
        // sees the same state.
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem travels as a Parcelable AudioItem and may be null.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    private void sendPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The track's uri goes with the position so listeners can tell which track it belongs to.
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // IntentFilter matching needs every category of the intent in the filter, so receivers of
        // these broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
