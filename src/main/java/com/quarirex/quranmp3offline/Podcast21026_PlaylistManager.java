/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Progress is also written to shared preferences, so the static
 * helpers can report it to other components. A load reads a PlaylistStore file, rejects it if it
 * is too old and keeps the result in a static field. Expansion builds a new playlist from four
 * string-array resources plus that held playlist's metadata, and can chain into a save. Cancel
 * requests are handled in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks between steps.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21026_PlaylistManager extends IntentService {
	final public static String BROADCAST_PLAYLIST_LOADED = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_SAVED = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final public static String BROADCAST_ERROR = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.ERROR";
	final public static String ACTION_LOAD = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.action.LOAD";
	final public static String ACTION_SAVE = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.action.SAVE";
	final public static String ACTION_EXPAND = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.action.EXPAND";
	final public static String ACTION_CANCEL = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.action.CANCEL";
	final public static String EXTRA_FILENAME = "com.quarirex.quranmp3offline.PlaylistManager.extra.FILENAME";
	final public static String EXTRA_PLAYLIST_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	final public static String EXTRA_FILES_RES_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.FILES_RES_ID";
	final public static String EXTRA_TITLES_RES_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final public static String EXTRA_TRACK_TYPES_RES_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final public static String EXTRA_MAX_AGE_MILLISECS = "com.quarirex.quranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.quarirex.quranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final public static String EXTRA_STATUS = "com.quarirex.quranmp3offline.PlaylistManager.extra.STATUS";
	/**
	 * Serves as both the preferences file name and, with a trailing dot, the prefix returned by
	 * getActionPrefix, which every ACTION_ and BROADCAST_ name starts with.
	 */
	final public static String ROOT_PREFS_NAME = "com.quarirex.quranmp3offline.Podcast21026.PlaylistManager";
	final public static String STATUS_PREF_NAME = "STATUS";

	/**
	 * Static, so the loaded or expanded playlist outlives the service instance, which stops once
	 * its intent queue is empty; expand and save both act on it.
	 */
	private static Playlist loadedPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStore loader;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile to make the write visible there.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	
	/**
	 * Returns null for cancellation, staleness, a missing file or an I/O error. Each case except
	 * cancellation records its own status, and onHandleIntent then sends that status in the
	 * not-loaded broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		loader  = new PlaylistStore();
		if (loader == null)
			return null;
		
		Playlist playlist = null;
		try {
			// The clock is read before the load, so age is measured from when the request started.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			// Returns null without reading when the load reports cancelled. The status then stays as
			// the caller left it.
			if (loader.isCancelled() || loader.isCancelling())
				return playlist;
			
			// a stored playlist older than maxAge is stale
			long age = now - loader.timestamp;
			// Example: with maxAge 86400000 and a timestamp two days old, age is 172800000, which
			// exceeds maxAge, so the result is STALE. A timestamp in the future gives a negative
			// age and also counts as stale, and a maxAge of zero or less skips the check.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				updateStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// The playlist is read only after the age check passes, and AudioService is told
			// before onHandleIntent sends its broadcast.
			playlist = loader.readPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	

	static Intent createLoadIntent(final Context c, final String filename)
	{
	       Intent intent = new Intent(ACTION_LOAD, null, c, Podcast21026_PlaylistManager.class);
	       intent.putExtra(Podcast21026_PlaylistManager.EXTRA_FILENAME, filename);
	       // Zero turns off the staleness check. Without this extra, onHandleIntent falls back to
	       // DateUtils.DAY_IN_MILLIS, one day.
	       intent.putExtra(Podcast21026_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	       return intent;
	}
	
	
	/**
	 * Reads the persisted status rather than the instance field, so any context can use it. It
	 * returns UNKNOWN when the key is absent, and valueOf accepts only names that storeStatus
	 * wrote with name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper c)
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
		SharedPreferences prefs = c.getSharedPreferences(ROOT_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_NAME))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	

	public static String getActionPrefix()
	{
		return ROOT_PREFS_NAME + ".";
	}


	/**
	 * Lets a caller provide the playlist that a later expand or save will use, without a load.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist or an empty filename ends with ERROR_SAVING and an error broadcast. While
	 * the write runs, status stays SAVING, which keeps onDestroy from cancelling the store.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		loader = new PlaylistStore(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}				
	}
	
	
	/**
	 * Keeps the in-memory and persisted status in step. Because commit writes synchronously,
	 * readStatus sees the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		storeStatus(STATUS_PREF_NAME, status);
	}
	
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	private void storeStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(ROOT_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				e.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status name, so updateStatus must run first for receivers to see which
	 * failure happened.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	

	static boolean isExpanding(final ContextWrapper c) 
	{
	    return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * All three helpers read the persisted value, which stays until the next updateStatus, so it
	 * can outlive the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper c) 
	{
	    PlaylistStatus status = readStatus(c);
	    
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper c) 
	{
	    PlaylistStatus status = readStatus(c);
	    
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public Podcast21026_PlaylistManager() {
		super("Podcast21026_PlaylistManager");
	}

	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// All broadcasts go through this manager, and onHandleIntent only runs after onCreate has
		// set it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// When the service is destroyed mid-load, the store is marked cancelled, and any expander
		// that is still pending or running is cancelled. An in-progress save is left alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistStore.StoreState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so isLoadingOrExpanding is true for the whole read; a
				// missing max-age extra falls back to one day.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null  && !"".equals(filename)) {
					// load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);	
					
					// stop if loading was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// proceed if playlist not null
					if (playlist != null) {
						if (playlist != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							
							// store loaded playlist
							loadedPlaylist = playlist;

							// broadcast playlist
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(response);
						}
					} else {
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Usually carries STALE, NOT_FOUND or ERROR_LOADING. If the store was only
						// cancelling when loadPlaylist returned, the status is still LOADING here.
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(response);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a held playlist. Each of the four id extras defaults to 0, so
				// all four must be given and must name string-array resources for getStringArray
				// to succeed.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;

				if (playlist != null) {
					// Captured before playlist is reassigned, so error broadcasts after a failed
					// expansion can still name it.
					final String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the follow-up save. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in a field so that onStartCommand and onDestroy can cancel it
							// while expand runs; it takes its id, name and the metadata below from
							// the held playlist.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								expander.baseUrl = playlist.baseUrl;

								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// Checked after expand returns, so a cancelled expansion discards its result
					// before EXPANDED is ever recorded.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					// if a playlist has been expanded, broadcast it
					if (playlist != null) {
						// AudioService is notified first. Then the expanded playlist replaces the
						// held one, so later saves or expansions use it.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						
						if (playlist != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							
							// store expanded playlist
							loadedPlaylist = playlist;

							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(response);
						}
						
						// Runs on the same worker thread after the broadcast, so the status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(playlist, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held, whether it was loaded, expanded or given
				// through setCurrentPlaylist.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Cancellation is handled here because this runs on the main thread as soon as the intent
	 * arrives. Queued to onHandleIntent, it would wait behind the intent being processed. The
	 * stopSelf call leads to onDestroy, and the intent is still passed on to super, which queues
	 * it for the empty branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistStore.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
