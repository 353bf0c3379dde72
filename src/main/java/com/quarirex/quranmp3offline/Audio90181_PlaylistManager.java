/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and records every status
 * change in a volatile field and in private shared preferences so that other components can query
 * it through readStatus and the is... helpers. A load reads a stored playlist through a
 * PlaylistStore, rejects it if it is too old, hands it to AudioService and publishes it through
 * the static currentPlaylist. An expand builds a new playlist from currentPlaylist and four
 * string-array resources, and can save it afterwards. A save writes currentPlaylist to a file.
 * Results go out as local broadcasts carrying the status name, filename and playlist id, while
 * cancel requests are applied on the main thread through the shared loader, expander and cancelled
 * fields, which the worker checks after each step.
 */
package com.quarirex.quranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio90181_PlaylistManager extends IntentService
{
	public static String getActionPrefix()
	{
		return "com.quarirex.quranmp3offline.Audio90181.PlaylistManager."; //$NON-NLS-1$
	}
	
	private static final String ACTION_LOAD = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
    /**
     * Static, so it is shared across service instances and with callers of setCurrentPlaylist.
     * EXPAND and SAVE read it, and broadcastLoaded and broadcastExpanded replace it before they
     * broadcast.
     */
    private static Playlist currentPlaylist = null; 
	
	private static final String BROADCAST_SAVED = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String BROADCAST_EXPANDED = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String BROADCAST_ERROR = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	private static final String BROADCAST_LOADED = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_NOT_LOADED = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	
	private static final String EXTRA_FILENAME = "com.quarirex.quranmp3offline.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quarirex.quranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quarirex.quranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = "com.quarirex.quranmp3offline.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = "com.quarirex.quranmp3offline.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	
	private static final String SHARED_PREFS = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager"; //$NON-NLS-1$
	private static final String SHARED_PREF_STATUS_KEY = "STATUS"; //$NON-NLS-1$

	public Audio90181_PlaylistManager()
	{
		super("Audio90181_PlaylistManager"); //$NON-NLS-1$
	}
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistStore loader; //used by Worker thread
	private volatile Playlist.PlaylistExpander expander; //used by Worker thread
	private volatile boolean cancelled; //used by Worker thread
	/**
	 * Starts as UNKNOWN, and its name is sent in error and not-loaded broadcasts. It is volatile
	 * because the worker writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis > 0. The one-day default in onHandleIntent is used only for load intents that
	 * lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio90181_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is acted on here, on the main thread, because onHandleIntent runs queued intents
		// one at a time and would only see a cancel after the running load or expand had finished.
		// The intent is still passed to super, so it also reaches the empty ACTION_CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			
			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is in progress, the loader is left running so the file write can finish.
		// Otherwise a pending or running load is marked cancelled. An expansion is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent has no max-age
				// extra.
				long maxAgeMillis = 24L * 60L * 60L *1000L; 
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
				
				if (filename == null || "".equals(filename)) //$NON-NLS-1$
				{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
				}
				
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loadPlaylist returns so that a cancel that arrived during the load
				// wins over any result. The expander check can also match a cancelled expansion
				// left over from an earlier intent on this instance.
				if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled()))
				{
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    			return;
				}
				
				// A null playlist here means the file was stale, missing or unreadable, or the
				// store was still cancelling. The status name in the broadcast lets receivers tell
				// these cases apart.
				if (p == null)
				{
                    Intent i = new Intent();
                    i.setAction(BROADCAST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
					return;
				}
				
				broadcastLoaded(filename, p);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist from = currentPlaylist;
				
				if (from == null)
				{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
					return;					
				}
				
				// All four ids must be supplied. The default of 0 is not a valid resource id, so
				// getStringArray would throw for it.
				int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resDescsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test here because "".equals(null) is
				// false. savePlaylist then rejects it and reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) //$NON-NLS-1$
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist p = null;
				
				if (cancelled)
				{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, from.id);
	    			return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(from.id, from.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(resFilesId);
							String[] titles = res.getStringArray(resTitlesId);
							String[] descs = res.getStringArray(resDescsId);
							String[] trackTypes = res.getStringArray(resTrackTypesId);
							// Playback state is copied from the source playlist so the expanded
							// playlist resumes at the same track and position, with the same
							// repeat and shuffle modes.
							expander.currentIndex = from.getCurrentIndex();
							expander.currentPosition = from.currentPosition;
							expander.repeatMode = from.repeatMode;
							expander.shuffleMode = from.shuffleMode;
							expander.baseUrl = from.baseUrl;
							p = expander.expand(files, titles, descs, trackTypes).getPlaylist();
						}
					}
				}
				
				if (expander != null && expander.isCancelled())
				{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, from.id);
					return;					
				}
				
				if (p == null)
				{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, from.id);
					return;					
				}
			
				// Status is set first, so helpers called from the broadcast see EXPANDED.
				// broadcastExpanded replaces currentPlaylist before any save, and the save is
				// given p directly.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(p);
				broadcastExpanded(p);
				
				if (shouldSave)
				{
					savePlaylist(p, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever currentPlaylist holds. A null playlist, or a null or empty
				// filename, ends in ERROR_SAVING.
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist p)
    {
    	currentPlaylist = p;
    }

	static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
	
	/**
	 * Returns null without changing the status if the store is cancelled or cancelling after load.
	 * Otherwise the status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING, and only FRESH yields
	 * a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		
		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try 
			{
				// The time is taken before load, so the age is measured from when the request
				// started rather than after a slow read.
				long initialTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isCancelling())
				{
					long age = initialTime - loader.timestamp;
					// A negative age (a timestamp in the future) also counts as stale. Example:
					// maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms before initialTime
					// gives an age of 90,000,000 > 86,400,000, so STALE is set and null is
					// returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Only a successful save returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast. Replacing loader makes
	 * onDestroy's SAVING guard apply to this store.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null && filename != null && !"".equals(filename)) //$NON-NLS-1$
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(p);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persisting the status lets readStatus report it to other components, and it stays readable
	 * after the service stops.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		writeStatus(SHARED_PREF_STATUS_KEY, s);
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)	
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY))
		{
			String s = prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus name; otherwise valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the following step or broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename)
    {
    	Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(i);    		
    }

	private void broadcastLoaded(String filename, Playlist p)
    {
		if (p == null)
			return;
		
    	Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending so receivers that call getCurrentPlaylist get the
		// playlist named by the broadcast id.
		Audio90181_PlaylistManager.setCurrentPlaylist(p);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastExpanded(Playlist p)
    {
		if (p == null)
			return;
		
    	Intent i = new Intent();
		i.setAction(BROADCAST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		Audio90181_PlaylistManager.setCurrentPlaylist(p);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		
		broadcastManager.sendBroadcast(i);    		
    }

	/**
	 * The status name tells receivers which failure or cancellation occurred. The filename and id
	 * extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistId)
    {
    	Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(i);    		
    }
		
	/**
	 * Like the two helpers below, this reads the persisted status, so it reflects the last value
	 * written even if no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
    {
		switch (readStatus(context))
		{
		case LOADING:
		case EXPANDING:
			return true;
		}
		
		return false;
    }

	static boolean isSavingOrExpanding(ContextWrapper context)
    {
		switch (readStatus(context))
		{
		case SAVING:
		case EXPANDING:
			return true;
		}
		
		return false;
    }

	static boolean isExpanding(ContextWrapper context)
    {
		switch (readStatus(context))
		{
		case EXPANDING:
			return true;
		}
		
		return false;
    }
}
