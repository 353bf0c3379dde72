/*
 * Shows one podcast playlist in a list and drives playback through two bound services: an audio
 * service that plays tracks and a cache service that downloads files and keeps saved positions.
 * onCreate either builds the playlist straight from resource arrays or, when the tracks can be
 * expanded, asks the playlist manager service to load or expand it; PlaylistManagerReceiver then
 * installs the result, hands it to the audio service and refreshes the adapter. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so the two methods must stay paired. Context menu entries carry the action as group id and
 * the track index as item id, and the ringtone-type actions park their request in
 * pendingPermissionGroup and pendingTrackIndex until a permission grant arrives.
 */
package com.quarirex.quranmp3offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast21854 extends AndromoActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterDataListener, PlaylistAdapter.AdapterSelectionListener
{
	/**
	 * -1 marks the color as not yet read; onCreate fills it once from AppUtils.getThemeColor, and
	 * it is later passed to AppUtils.getAppTitle when share text falls back to the app title.
	 */
	int themeColor = -1;
	
	/**
	 * Static, so one value is shared by every instance of this activity; onCreateContextMenu adds
	 * the download entries only while it is true.
	 */
	private static boolean showDownloadOptions = true;
	
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: the
	 * progress dialog is shown while a fetch runs, and the info dialog shows its result.
	 */
	static final int DIALOG_TRACKINFO= 2;
	static final int DIALOG_GETTING_TRACKINFO = 3;
	
	/**
	 * Each value is both the group stored in pendingPermissionGroup and the request code passed to
	 * requestPermissions, so onRequestPermissionsResult can map a grant back to a ringtone,
	 * notification or alarm sound. The values 1 to 3 also equal the first three menu groups, but
	 * the code maps them explicitly.
	 */
	private static final int RINGTONE_PERMISSION = 1;
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;
	
	/**
	 * Group ids passed to ContextMenu.add; onContextItemSelected switches on getGroupId, while the
	 * item id of every entry is the playlist index it acts on. The values must stay distinct from
	 * each other.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE = 19;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * parked ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 in either field means no request is pending. Both are set before any permission dialog or
	 * request and reset on every way the flow can end, so stale values never start a later action.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be navigated to.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Null until built in onCreate or delivered by the playlist manager; it may later be replaced
	 * by the audio service's own copy when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayMode sourceType = PlayMode.STREAM;
	
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarted is set as soon as a
	 * bind is requested, so onStart does not bind twice before the connection arrives; onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the
	 * receivers, so it must exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * needRefreshAction decides whether the refresh menu item is kept. progressWhenReady records
	 * that the refresh spinner was asked for before the menu item existed, and onCreateOptionsMenu
	 * replays it.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Replaced each time a sync is launched; onStop cancels only the task held here.
	 */
	private CacheStateSyncTask cacheSyncTask;
	private CacheManager cacheManager;
	
	/**
	 * Kept so onSaveInstanceState can store the last status message and onCreate can show it
	 * again.
	 */
	private String statusText;
	
	/**
	 * One toast object is reused, so each repeat-mode message replaces the text of the same toast.
	 */
	private Toast toast = null;
	
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;

	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * again at the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cleared in onCreate; refreshAdapter and onServiceConnected play track 0 when it is set and
	 * clear it afterwards, so the request runs at most once.
	 */
	private boolean startPlaybackPending;
	/**
	 * Whether the playlist comes from the playlist manager rather than fixed resources; it is
	 * saved in the instance state and decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Gates the ringtone, notification and alarm actions in onContextItemSelected; with a flag
	 * false the entry is consumed without acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its posts run on the main thread; track info results and
	 * dialog dismissals are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. Whichever of refreshAdapter or
	 * onServiceConnected first sees both a playlist and a service plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	
	/**
	 * Kept from onToolbarSwatchReady; a swatch type of -1 leaves the earlier value in place.
	 */
	private int toolbarSwatch;

	/**
	 * Inflated anew each time onCreateDialog builds the info dialog, and read by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose metadata fetch came back empty, so the next request for
	 * that same stream skips the fetch. Declared volatile, so reads see the latest write from any
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; it is parcelled in onSaveInstanceState while set and
	 * cleared by showTrackInfo, by a cancelled progress dialog and by onDestroy.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	String trackInfoDescription;

	// toggles the current time display on and off
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run applies the current blinkOn and then flips it, so successive runs alternate
			// visible and invisible; nothing happens until currentTimeView has been found.
			if (currentTimeView != null)
			{
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast21854_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Class names of the parent screens, read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	/**
	 * Only a real swatch type replaces the stored one.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchType, int swatchColor)
	{
		if (swatchType != -1) toolbarSwatch = swatchType;
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist counts as
	 * the same per isSameAs. Prev and next use it to decide who moves the track, and
	 * AudioServiceReceiver ignores broadcasts when it is false.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Before API 23 apps needed no runtime grant to change system settings, so the check passes
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		
		return true;
	}
	
	/**
	 * Creates the adapter the first time, passing this activity as its listeners; later calls only
	 * swap in the new playlist and cache service. It then restores the scroll position and starts
	 * any pending autoplay once both a playlist and the audio service exist.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null)
		{
			// audioCacheService may still be null here; cacheConnection hands the service to the
			// adapter once it connects.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21854));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// A null cache service leaves the adapter's current one in place; onStop and the
				// cache disconnect clear it explicitly instead.
				if (audioCacheService != null) adapter.setCacheManager(audioCacheService);
			}
		}
		
		// Runs after the data is set, so the saved row index applies to the new rows.
		restoreScrollPosition();
		
		// Without the service the pending request stays set, and onServiceConnected starts it once
		// the service binds.
		if (playlist != null && audioService != null)
		{
			boolean samePlaylist = false;
			
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isSameAs(servicePlaylist);
				
				// A stopped service plays the requested track; a service paused on another
				// playlist switches to this one; a service paused on this playlist, or playing
				// anything, is left alone. In each case the request is cleared so it cannot fire
				// again.
				if ((audioService.isStopped()) || // not started yet, play it
						(audioService.isPaused() && !samePlaylist)) // paused on another playlist
				{
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isSameAs(servicePlaylist);
				
				if ((audioService.isStopped()) || // not started yet, play it
						(audioService.isPaused() && !samePlaylist)) // paused on another playlist
				{
					playTrackAt(0);
				}
				
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Supplies the shuffle mode set on every playlist this activity builds or installs, in
	 * onCreate, expandPlaylist and PlaylistManagerReceiver.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (order == null)
		{
			if (playlist != null) order = playlist.shuffleMode;
			else if (audioService != null) order = audioService.getShuffleMode();
			else order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return order;
	}

	/**
	 * Reads the service position on each tick and reposts itself every 1000 ms only while the
	 * service is playing, so the updates stop by themselves once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			
			if (seekBar == null) return;
			
			int seekPos = audioService.getPosition();

			// A position of -1 means the service has none, and the time text then reads 0:00.
			if (seekPos != -1)
			{
				seekBar.setProgress(seekPos);
				
				// The time view is looked up lazily and cached, since a layout may lack it.
				if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null) currentTimeView.setText(FormatUtils.formatTime(seekPos));
			}
			else
			{
				seekBar.setProgress(seekPos);
				
				if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null) currentTimeView.setText("0:00");
			}
			
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	
	/**
	 * Builds the list, restores the saved dialog and menu state, reads the autoplay request, then
	 * gets the playlist either from resources at once or from the playlist manager by broadcast
	 * later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Needed before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast21854_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) themeColor = AppUtils.getThemeColor(this);
		
		boolean gettingTrackInfo = false;
		
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState character for
			// character, including LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			gettingTrackInfo = (pendingTrackItem != null);
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored error text back into the title view.
			if (statusText != null) setStatusText(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		
		if (intent != null)
		{
			// -1 when the extra is missing, which means no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		startPlaybackPending = false;
		
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so nothing is built here.
		if (!Podcast21854_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21854_track_types, R.array.Podcast21854_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 is passed instead of one day when the track info dialog was
				// open or its fetch was pending.
				loadPlaylistIfStale(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Builds the playlist from the four resource arrays, with the same id string and
				// detail activity that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast21854/podcast_playlist_7";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast21854_track_files, R.array.Podcast21854_track_titles, R.array.Podcast21854_track_descriptions, R.array.Podcast21854_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivity = "com.quarirex.quranmp3offline.Podcast16001_Episode";
				playlist = resourceExpander.build();
				
				// The audio service is usually not bound yet at this point, so any autoplay waits
				// for onServiceConnected.
				refreshAdapter();
			}
		}
		else
		{
			// After a recreate the restored flags already hold these values, so only a fresh start
			// works them out; both flags take the same result.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21854_track_types, R.array.Podcast21854_track_files); 

			// The menu does not exist yet, so updateRefreshAnimation only sets progressWhenReady
			// and onCreateOptionsMenu shows the spinner later.
			if (Podcast21854_PlaylistManager.isExpanding(this))
			{
				updateRefreshAnimation();
			}
		}
		
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		
		// The default display can be null, in which case rotation keeps -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) rotation = display.getRotation();
	}
	
	/**
	 * Pins the share item to the toolbar when enabled, and keeps the refresh item only for
	 * expandable playlists. A spinner asked for before the menu existed is applied here through
	 * progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
				
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem stays null when refresh is removed, so later spinner calls find no item
		// and only adjust progressWhenReady.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressWhenReady)
				updateRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The go-to-current-track item is visible only when the service plays this playlist and a
	 * current index exists; supportInvalidateOptionsMenu in the service connection and the
	 * playlist receiver reruns this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null)
		{
			boolean showMenu = false;
	
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (samePlaylist && currentTrackIndex != -1) showMenu = true;
			}
			
			gotoCurrentTrack.setVisible(showMenu);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Unmatched items, and repeat items chosen while the playlist is null, fall through to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The scroll position is saved first, so refreshAdapter scrolls back to the same row
			// when the expanded playlist arrives.
			case R.id.refresh:
			    savePlaylistState();
			    expandPlaylist();
			    handled = true;
			    buildEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.preferences:
				handled = true;
				
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			// Publishes the playlist through Podcast21854_PlaylistManager.setCurrentPlaylist
			// before opening the episode screen at the current index. The break inside the check
			// skips the no-current-track toast, which shows in every other case.
			case R.id.goto_current_track:
				handled = true;
				
				if (playlist != null && audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (samePlaylist && currentTrackIndex != -1)
					{
						Intent episodeIntent = new Intent(this, Podcast16001_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast21854_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(episodeIntent);
						break;
					}
				}
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Share text comes from the service's current track when it has one: the now-playing
			// title wrapped in listening_to, then a space and the item uri. Otherwise it comes
			// from the playlist's current item through buildTrackTitle, and as a last resort the
			// app title fills listening_to.
			case R.id.share:
				handled = true;
				
				String text = "";
				
				// A title equal to the no_track string is left out, so the text then holds just
				// the uri.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingTitle();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1) text = buildTrackTitle(playlist.getCurrentItem());
				}
				
				if (text.length() == 0) // no track playing
				{
					text = getString(R.string.listening_to, AppUtils.getAppTitle(this, themeColor));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			
			// The stop request goes to the service class as a started command rather than a direct
			// call.
			case R.id.stop:
				handled = true;
				
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent i = new Intent(action, null, this, audioService.getClass());
					startService(i);
				}
				
				break;
		}

		if (!handled) handled = super.onOptionsItemSelected(item);
		
		return (handled);
	}
	
	@Override
	public void onBackPressed()
	{
 		super.onBackPressed();
	}

	/**
	 * Routes the player buttons to the audio service as started commands, or to the local playlist
	 * when the service is playing something else.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		
		int id = view.getId();
		
		// Play hands the playlist to the service and starts its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
				startService(intent);
				
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist it moves the track itself; otherwise only the
			// local current index moves and the list redraws, so a later play starts from there.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceType.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A null playlist counts as OFF. Each tap cycles the mode OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, showing the matching toast.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode screen opens
	 * at the tapped index with CLEAR_TOP, and AdLoader.startWithInterstitial performs the start.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) return;
		
		Intent intent = new Intent(this, Podcast16001_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast21854_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.startWithInterstitial(this, new IntentStarter(this, intent));
	}

	/**
	 * Wraps the play intent as a service PendingIntent. Callers pass a fresh request code, because
	 * PendingIntents that differ only in extras otherwise resolve to one shared instance and keep
	 * the first extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}
	
	/**
	 * Builds a PLAY command for AudioService with the track index, player type, playlist id, the
	 * manager's action prefix and, when non-empty, the track title.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent intent = new Intent("com.quarirex.quranmp3offline.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
		
		if (playlist != null) intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYLIST_ID", playlist.id);
		
		intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Podcast21854_PlaylistManager.getActionPrefix());
		
		if (trackTitle != null && !trackTitle.isEmpty())
		{
			intent.putExtra("com.quarirex.quranmp3offline.extra.TITLE", trackTitle);
		}
		
		// Embeds a PendingIntent for the manager's load of Podcast21854_playlist.json, so whoever
		// receives this intent can start that load later without this activity.
		Intent playlistLoadIntent = Podcast21854_PlaylistManager.createLoadIntent(context, "Podcast21854_playlist.json");
		
		PendingIntent pendingIntent;
		// Takes its own request code for the same reason as createPlayPendingIntent.
		pendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
		intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		
		return intent;
	}
	
	/**
	 * Builds share text: the title, then "(artist, album, date)" with only the parts present, then
	 * a space and the uri, all wrapped in listening_to. For example, title "Intro", artist
	 * "Reader", album "Vol 2" and uri "u" give "Intro (Reader, Vol 2) u". An empty title gives the
	 * uri alone, and a null item, or one with no title and no uri, gives "".
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String text = "";
		
		if (item != null)
		{
			text = item.title;
			
			if (text == null || text.length() <= 0)
			{
				text = "";
				
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum) text += ", " + album;
						if (hasYear) text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear) text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear)
					{
						text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					text += ")";
				}

				if (text.length() > 0) text += " ";
				
				text += item.uri;
			}
		}
		
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Parks group and index first, because the rationale dialog and onRequestPermissionsResult
	 * read them later. It then either explains and requests, requests at once, or, when storage
	 * write is already granted, sets the sound immediately and resets the parked values.
	 */
	private void downloadWithPermission(int group, int trackIndex)
	{
		// Store what we're trying to do
		pendingPermissionGroup = group;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation, then request permission
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The group doubles as the request code, so the result can be
								// mapped back to the sound type.
								ActivityCompat.requestPermissions(Podcast21854.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionGroup);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Reset permission request info
								pendingPermissionGroup = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Reset permission request info
						pendingPermissionGroup = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
				
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						group);
			}
		}
		else
		{
			// Permission already granted
			switch (group)
			{
				case RINGTONE_PERMISSION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case NOTIFICATION_PERMISSION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case ALARM_PERMISSION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// Reset permission request info
			pendingPermissionGroup = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by which; dismissing with back or a
	 * touch outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String explanation,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Parks the request, then explains and, on OK, opens the system screen that lets this app
	 * change system settings. The outcome arrives in onActivityResult under
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsThenDownload(int permissionCode, int trackIndex)
	{
		pendingPermissionGroup = permissionCode;
		pendingTrackIndex = trackIndex;
		String request = getString(R.string.write_settings_permission_request);
		
		// Show an explanation, then send them to settings
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The data uri names this app's package, so the settings screen opens on
						// this app.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quarirex.quranmp3offline"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Reset permission request info
						pendingPermissionGroup = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Reset permission request info
				pendingPermissionGroup = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showPermissionDialog(request, listener, cancelListener);
	}
	
	/**
	 * The grant is read from canWriteSettings rather than from resultCode. For example, a ringtone
	 * request for index 4 parks group 1 and index 4; once the grant is in place,
	 * downloadWithPermission(1, 4) goes on to the storage permission check.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both values must still be set, since every cancel path resets them to -1.
				if (pendingPermissionGroup != -1 && pendingTrackIndex != -1)
				{
					downloadWithPermission(pendingPermissionGroup, pendingTrackIndex);
				}
			}
			else // permission request cancelled
			{
				// Reset permission request info
				pendingPermissionGroup = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only one permission is ever requested, so only the first result is checked; an empty results
	 * array counts as denied. The parked values are reset afterwards for every request code,
	 * including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION:
				// Acts on pendingTrackIndex, which downloadWithPermission parked before the
				// request.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Reset permission request info
		pendingPermissionGroup = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Builds the menu for one row: an invalid index or missing playlist gives no entries. Remote
	 * items not yet downloaded get download, cancel and stream entries, while local or downloaded
	 * items get play and delete; both get pause, stop and rewind by playback state. Without the
	 * cache service only share can appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) return;
		
		AudioItem item = playlist.get(position);
		
		if (item != null) menu.setHeaderTitle(item.title);
		else menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Every entry except share depends on the cache service's view of the item.
		if (audioCacheService != null)
		{
			if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri))
			{
				if (showDownloadOptions)
				{
					CacheItem.CacheStatus status;
					// For example, status NONE allows both entries, while STREAMING hides
					// download-and-play but still offers plain download; QUEUED, DOWNLOADING,
					// DOWNLOADED and PLAYING offer neither.
					boolean canDownload = audioCacheService != null
							&& (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					
					if (canDownload)
					{
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}
						
						menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				
				String from = item.uri;
				boolean downloading = (audioCacheService != null && audioCacheService.getStatus(from) == CacheItem.CacheStatus.DOWNLOADING);

				if (downloading)
				{
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				
				from = item.uri;
				CacheItem.CacheStatus streamStatus;
				// Queued items can still be streamed; streaming, downloading, downloaded and
				// playing items cannot.
				boolean canStream = audioCacheService != null
						&& (streamStatus = audioCacheService.getStatus(from)) != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				
				if (canStream)
				{
					menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				}
				
				// True only when the service plays this playlist and this row is its current
				// index. Pause is offered only while playing; stop while playing or paused.
				boolean itemPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(position);
				
				// playing this item
				if (itemPlaying && audioService.isPlaying())
				{
					menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
					
				// Rewind needs a service position above 0 for the current track, or a saved cache
				// progress above 0 for any other track.
				if (itemPlaying && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// For local or downloaded items the row state comes from playlist.playbackState
				// rather than from the service, and Preparing also offers pause.
				boolean itemPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(position);
				
				// Play is offered unless this exact row is the one currently playing.
				AudioService.PlaybackState state = playlist.playbackState;
				
				if (!itemPlaying || state != AudioService.PlaybackState.Playing)
				{
					menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
					
				if (itemPlaying)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						
					if (state != AudioService.PlaybackState.Stopped)
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
	
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				
				// Delete is offered only for items the cache reports as downloaded.
				if (item != null && audioCacheService.isDownloaded(item.uri))
				{
					menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added last whenever it is enabled, whatever the cache state.
		if (shareEnabled)
		{
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Every entry carries its track index as item id, so one switch on the group picks the action
	 * and index is the row it applies to.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		final int index = item.getItemId();
		
		// -1 marks entries not created by onCreateContextMenu, which go to the base class.
		if (index == -1) return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
			case MENU_GROUP_RINGTONE:
			{
				handled = true;
				
				if (ringtoneAllowed)
				{
					// Write-settings access is checked first; only once it exists does the storage
					// permission check run.
					if (canWriteSettings()) downloadWithPermission(RINGTONE_PERMISSION, index);
					else requestWriteSettingsThenDownload(RINGTONE_PERMISSION, index);
				}
				
				break;
			}
			
			case MENU_GROUP_NOTIFICATION:
			{
				handled = true;
				
				if (notificationAllowed)
				{
					if (canWriteSettings()) downloadWithPermission(NOTIFICATION_PERMISSION, index);
					else requestWriteSettingsThenDownload(NOTIFICATION_PERMISSION, index);
				}
				
				break;
			}
			
			case MENU_GROUP_ALARM:
			{
				handled = true;
				
				if (alarmAllowed)
				{
					if (canWriteSettings()) downloadWithPermission(ALARM_PERMISSION, index);
					else requestWriteSettingsThenDownload(ALARM_PERMISSION, index);
				}
				
				break;
			}
			
			// Not offered for live streams. The PendingIntent is what the cache service uses to
			// start playback after the download; when the service is not bound, the same request
			// goes out as a DOWNLOAD command carrying AUTOPLAY and AUTOPLAY_INTENT extras.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				handled = true;
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent apart from those made for
						// other tracks.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								// The application context is used so the started command does not
								// depend on this activity.
								Intent cacheService = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheService.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", audioItem.uri);
								cacheService.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", true);
								cacheService.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheService);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			
			// Same routing as download-and-play, but with autoplay off and no PendingIntent.
			case MENU_GROUP_DOWNLOAD:
			{
				handled = true;
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						Intent cacheService;
						
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false);
						}
						else
						{
							cacheService = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheService.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", audioItem.uri);
							cacheService.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", false);
							startService(cacheService);
						}
					}
				}
				
				break;
			}
			
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				handled = true;
				
				// Cancelling needs the bound cache service; there is no started-command fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				
				break;
			}
			
			// Stream and play share playTrackAt, which also passes any saved cache position.
			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY:
			{
				handled = true;
				
				playTrackAt(index);

				buildEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			
			case MENU_GROUP_PAUSE:
			{
				handled = true;
				
				if (audioService != null && playlist != null)
				{
					// Acts only if the row is still the service's current track, since playback
					// may have moved on after the menu opened.
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					
					if (isPlaying)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						
						Intent pause = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pause);
					}
				}
				
				break;
			}
			
			case MENU_GROUP_STOP:
			{
				handled = true;
				
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					
					if (isPlaying)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
	
						Intent stop = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stop);
					}
				}
				
				break;
			}
			
			// A row that is currently playing gets seekTo(0) plus a zeroed saved position; any
			// other row only has its saved position zeroed. Both paths need the audio service
			// bound.
			case MENU_GROUP_RESET_POSITION:
			{
				handled = true;
				
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					
					boolean itemUpdated = false;
					
					// The service is marked active before seeking so the command applies to this
					// playlist's player.
					if (isPlaying)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						
						itemUpdated = true;
					}
					else
					{
						// Without the cache service nothing is zeroed, so the list is not redrawn.
						if (audioCacheService != null)
						{
							// reset saved progress too
							audioCacheService.setProgress(playlist.getUri(index), 0);
							itemUpdated = true;
						}
					}
					
					// Redraws so the row's progress display reflects the reset.
					if (itemUpdated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				
				break;
			}
			
			// Deletes through the bound cache service, or sends a DELETE command with the uri when
			// it is not bound.
			case MENU_GROUP_DELETE:
			{
				handled = true;
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null)
					{
						Intent cacheService;
						
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							cacheService = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheService.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", audioItem.uri);
							startService(cacheService);
						}
					}
				}
				
				break;
			}
			
			// Stores the item and shows the progress dialog; onPrepareDialog reads
			// pendingTrackItem and starts the fetch.
			case MENU_GROUP_TRACK_INFO:
			{
				handled = true;
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null)
					{
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACKINFO);
					}
				}
				
				break;
			}
			
			// Uses the same text rules as the toolbar share, falling back to the app title when
			// buildTrackTitle gives an empty string.
			case MENU_GROUP_SHARE:
			{
				handled = true;

				if (shareEnabled)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null)
						{
							String text = buildTrackTitle(audioItem);
							
							if (text.length() == 0) // no track playing
							{
								text = getString(R.string.listening_to, AppUtils.getAppTitle(this, themeColor));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) startActivity(intent);
				}
				
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Managed dialogs are built once per id and reused until removeDialog drops them; content is
	 * filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_TRACKINFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Each new info dialog replaces the field's view, and onPrepareDialog and
				// onSaveInstanceState look up views in it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						showingTrackInfo = false;
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				};
				
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_information)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(cancelListener)
						.create();
				
				return dialog;
			}
			
			case DIALOG_GETTING_TRACKINFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling interrupts the task, clears the pending item so it is not
						// saved, and removes the cached dialog so the next request builds a fresh
						// one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
				};
				
				progress.setOnCancelListener(listener);
				return progress;
			}
			
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Runs on every showDialog call, so the fetch starts here and each request for the progress
	 * dialog starts exactly one fetch.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACKINFO:
			{
				// Fills the info view only while it is meant to be showing.
				if (!showingTrackInfo || trackInfoView == null) return;
				
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{						
					// An empty title shows the track_has_no_title text; every other section below
					// is shown with its heading and separator only when its text is non-empty.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						titleText.setText(getString(R.string.track_has_no_title));
					else
						titleText.setText(trackInfoTitle);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.GONE);
					if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
					if (shoutCastText != null) shoutCastText.setVisibility(View.GONE);
				}
				else
				{
					if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.VISIBLE);
					if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);

					if (shoutCastText != null)
					{
						shoutCastText.setText(trackInfoShoutcast);
						shoutCastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after layout, putting back the offset
						// saved in onSaveInstanceState or the 0 set by showTrackInfo.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				
				break;
			}
			
			case DIALOG_GETTING_TRACKINFO:
			{
				final AudioItem item = pendingTrackItem;
				// With no item the dismissal is posted to the handler, so it runs after the
				// current showDialog call has returned.
				if (item == null)
				{
					// force dismiss dialog
					if (handler != null) handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACKINFO);
							Toast.makeText(Podcast21854.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
					
					return;
				}
				
				// A live stream whose uri last returned empty metadata is not fetched again and
				// shows only the item's own fields. For example, stream A failing stores A; a
				// second request for A skips the fetch, while a request for stream B fetches
				// normally.
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						pendingTrackItem = item;
						
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(PlaybackResult result)
							{
								// A non-empty result clears the remembered uri; a null or empty
								// one stores this stream's uri.
								if (result != null && result != PlaybackResult.empty())
								{
									lastBadHtml = null;
								}
								else
								{
									lastBadHtml = item.uri;
								}
								
								showTrackInfo(item, result);
							}
						};
						
						ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, PlaybackResult.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					
					// Non-live items report through Podcast21854_TrackInfoReceiver; assets are
					// read from a file descriptor, other items by their uri.
					TrackInfoCallback callback = new Podcast21854_TrackInfoReceiver(this, item);
					
					if (item.isAsset())
					{
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						
						try
						{
							// The asset path is prefixed with the playlist's asset folder when one
							// is set, so folder audio and uri a.mp3 give audio/a.mp3.
							String fileName = item.uri;

							String assetFolderName = playlist.assetFolder;
							if (assetFolderName != null && !"".equals(assetFolderName)) fileName = assetFolderName + "/" + fileName;
							
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor, which leads to the error path below.
							assetTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException e)
						{
							// The fetch state is cleared and the dismissal posted, as for a
							// missing item.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACKINFO);
									Toast.makeText(Podcast21854.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
							
							return;
						}
					}
					else
					{
						// Remote items are fetched by uri in the background task.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
				
				break;
			}
		}
	}

	/**
	 * Receives the live-stream metadata and shows the info dialog. The fetch state is cleared
	 * first so onSaveInstanceState no longer stores the item, and the UI work is posted to the
	 * handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final PlaybackResult result)
	{
		// Cleared before posting, so a save that happens in between does not bring the progress
		// dialog back.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACKINFO);
				
				// With metadata, the title becomes the item title, two line separators and the
				// song title; for example, title Radio and song X give Radio, a blank line, then
				// X.
				final String lineSeparator = System.getProperty("line.separator");
				
				if (result != null && result != PlaybackResult.empty())
				{
					if (result.getSongTitle().length() > 0)
						trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
					else
						trackInfoTitle = item.title;
					
					// Five lines in order: online or offline from a non-zero status, current and
					// unique listeners, peak listeners, max listeners, then bitrate.
					trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are emptied so their sections hide, the description comes
				// from the item, and the scroll restarts at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				showDialog(DIALOG_TRACKINFO);
				
				isDifferentFromLastBad(item.uri);
			}
		});
	}

	/**
	 * False for a null url; when no failure is remembered, any non-null url counts as different.
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to the service and the playlist and stores it as REPEAT_MODE in the
	 * preferences file named com.quarirex.quranmp3offline.SoundBoardActivity. A null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		
		SharedPreferences prefs = getSharedPreferences("com.quarirex.quranmp3offline.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously; its success flag is not checked.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			// Created once with empty text, then only its text changes per message.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads back, so names must match exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Stored only while a fetch is pending, so onCreate's getParcelable yields null otherwise
		// and no fetch is treated as pending.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is taken from the live view only while the info dialog shows;
		// otherwise the key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Marks that this instance is being handed over for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four
	 * receivers; each step is guarded so repeated starts do not bind or register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Read on every start, so a change made in the preferences screen applies on return.
		sourceType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound with BIND_AUTO_CREATE, so binding alone creates it.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			
			Intent intent = new Intent("com.quarirex.quranmp3offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, so it keeps running after this activity
		// unbinds.
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			
			Intent cacheIntent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// When the cache service is still bound, only the cache file selection and merge are
			// repeated, as cacheConnection does on connect.
			if (cacheServiceBound && audioCacheService != null)
			{
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast21854_cache.dat");
			}
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every start and stop pair registers once. The actions in each filter
		// must match those the receiver tests.
		if (audioCacheReceiver == null)
		{
			IntentFilter cacheServiceFilter = new IntentFilter("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) broadcastManager.registerReceiver(audioCacheReceiver, cacheServiceFilter);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.quarirex.quranmp3offline.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.quarirex.quranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.quarirex.quranmp3offline.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.quarirex.quranmp3offline.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.quarirex.quranmp3offline.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneServiceFilter = new IntentFilter("com.quarirex.quranmp3offline.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.quarirex.quranmp3offline.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the scroll row and playback state on every pause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		savePlaylistState();
		retainingInstance = false;
	}
	
	/**
	 * Saves the playlist, cancels the sync, unbinds both services and unregisters all receivers,
	 * in that order, so nothing keeps calling into released services afterwards.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Skipped while the manager is saving or expanding, so this save does not run alongside
		// the manager's own write.
		if (playlistExpandable && !Podcast21854_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		
		// Cancelled before the service fields are cleared below; the task works on its own copies
		// of them.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// serviceStarted covers a bind that was requested but has not connected yet, which still
		// needs unbinding.
		if (serviceBound || serviceStarted)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		
		// The adapter drops the cache service before it is unbound, so rows stop querying it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheManager(null);
		
		// Requested while audioCacheService is still set; it is nulled a few lines below.
		AudioCacheService.requestSave(this, audioCacheService);
		
		if (cacheServiceBound || cacheServiceStarted)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so the views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed. An EXPANDED manager state triggers another
		// expand, and a SAVED one a load with a maximum age of one day.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			
			PlaylistStatus status = Podcast21854_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancelling the task keeps its callback from opening dialogs on a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * On connect, a service with no or an empty playlist receives this one, while a service
	 * already holding the same playlist has its copy adopted, so the list shows the live index and
	 * state. Then a cache sync starts and any pending autoplay runs, here without the stopped or
	 * paused checks that refreshAdapter applies.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				boolean samePlaylist = false;

				// An empty service playlist is replaced; a service playing a different playlist
				// keeps it untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					// use the service's copy of this playlist
					samePlaylist = playlist.isSameAs(servicePlaylist);
					
					// The adapter is switched to the service's copy so both show the same object.
					if (samePlaylist)
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
	
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Without a playlist none of this runs, and autoplay waits for refreshAdapter
				// instead.
				cacheSyncTask = new CacheStateSyncTask();
				if (cacheSyncTask != null) cacheSyncTask.execute();
				
				// A track index from the intent takes priority over the start-at-0 request, and
				// both are cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			
			// Refreshes the menu so the go-to-current-track item reflects the new service.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, selects the shared cache file and merges the per-podcast file into it, wakes the
	 * audio service when it plays this playlist, gives the adapter the cache service and starts a
	 * sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			
			// audio_cache.dat becomes the active cache and Podcast21854_cache.dat is merged into
			// it and deleted, the same steps onStart repeats while the service stays bound.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast21854_cache.dat");
			
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			
			// Rows read download state and progress through the cache service from here on.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheManager(audioCacheService);

			cacheSyncTask = new CacheStateSyncTask();
			if (cacheSyncTask != null) cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			
			cacheManager = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheManager(null);
		}
	};

	// keeps the service's current track and state when it already plays the loaded playlist
	private void setPlaylistFromManager(Playlist newPlaylist)
	{
		// Does nothing until both the service and the new playlist exist.
		if (audioService == null || newPlaylist == null) return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.validate();
			
			// When the service holds a playlist other than this one and also not the same as the
			// new one, the service is left alone. Otherwise the new playlist's current index is
			// set to the service's current track: by the service's index when that slot still
			// holds its current item, else by matching the item, else by its uri.
			if (!servicePlaylist.isEqual(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist)) return;
				
				// -1, or a slot that no longer matches the service's current item, triggers a
				// search in the new playlist.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem()))
				{
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						index = newPlaylist.indexOf(serviceItem);
						if (index == -1) index = newPlaylist.indexOfUri(serviceItem.uri);
					}
					else
					{
						index = -1;
					}
				}
				
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			
			// The playback state is copied so rows show the service's state at once.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.quarirex.quranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.quarirex.quranmp3offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Takes the manager's current playlist after a load or expand, resets repeat to OFF and
	 * applies the shuffle order, hands it to the service and redraws the list. A failed or skipped
	 * load falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the old one here.
				boolean updateService = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				
				Playlist loadedPlaylist = Podcast21854_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshAdapter();
					// A loaded playlist is saved back through the manager; the expanded case skips
					// this because expandPlaylist already asks for a save after expanding.
					savePlaylist();
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Starts an expand from the resource arrays, whose result comes back as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except for the save, and the refresh spinner stops
				// afterwards.
				boolean updateService = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				
				Playlist loadedPlaylist = Podcast21854_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshAdapter();
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				
				stopRefreshAnimation();
			}
			else if ("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String managerStatus = intent.getStringExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.STATUS");
				if (managerStatus != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(managerStatus);
					switch(status)
					{
						// Only a failed expand stops the spinner; other error states leave the UI
						// as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the list in step with cache broadcasts: status changes redraw, a deletion of one of
	 * this playlist's files shows a toast, a reload of either cache file resyncs and redraws, and
	 * non-empty error messages are shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String from = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (playlist != null) playlist.indexOfUri(from);
				}
			}
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED".equals(action))
			{
				// The toast shows only when the deleted uri belongs to this playlist.
				String from = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (playlist != null)
					{
						int index = playlist.indexOfUri(from);
						if (index != -1)
						{
							Toast.makeText(Podcast21854.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED".equals(action))
			{
				// Only the two cache files this screen uses trigger a resync.
				String filename = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast21854_cache.dat")))
				{
					cacheSyncTask = new CacheStateSyncTask();
					if (cacheSyncTask != null) cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast21854.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Updates the list, seek bar and status text from audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service plays this playlist, so another
			// screen's playback does not change this list.
			if (!isPlayingCurrentPlaylist()) return;
			
			if ("com.quarirex.quranmp3offline.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.quarirex.quranmp3offline.extra.STATE");
				intent.getIntExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			
			else if ("com.quarirex.quranmp3offline.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position arrives in milliseconds as SEEK_POSITION; with no seek bar the
				// broadcast is dropped, the time text included.
				if (seekBar == null) return;
				
				int ms = intent.getIntExtra("com.quarirex.quranmp3offline.extra.SEEK_POSITION", 0);
				
				seekBar.setProgress(ms);
				
				if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null) currentTimeView.setText(FormatUtils.formatTime(ms));
			}
			
			else if ("com.quarirex.quranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			
			else if ("com.quarirex.quranmp3offline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			
			else if ("com.quarirex.quranmp3offline.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the title text through setStatusText.
				String message = intent.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE");
				if (message != null) setStatusText(message);
			}
		}
	}
	
	/**
	 * Stores the text so onSaveInstanceState keeps it, and finds the title view lazily.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}
	
	/**
	 * Points the local playlist at the track, then sends the service a PLAY command for that
	 * index, with the saved cache position when there is one, and binds if not bound yet.
	 */
	private void playTrackAt(int index)
	{
		// Set before the playlist is handed over, so the service receives it already pointing at
		// this track.
		if (playlist != null) playlist.setCurrentIndex(index);
		
		AudioItem item = null;
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		if (adapter != null)
		{
			// The item is taken from the adapter; a missing adapter or an index it has no item for
			// means no command is sent.
			item = adapter.getItem(index);
		}
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", index);

			// A saved progress of 0 or more becomes the SEEK_TO start position, so a track resumes
			// where it was left; negative progress sends no seek.
			if (audioCacheService != null)
			{
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) intent.putExtra("com.quarirex.quranmp3offline.extra.SEEK_TO", progress);
			}
			
			startService(intent);
			
			// Nulled so the title view is looked up again on its next use.
			trackTitleView = null;
			
			// Binding reuses the play intent and sets serviceStarted, so onStop unbinds even if
			// the connection has not arrived.
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Replaces the refresh item with the progress layout; with no menu item yet it only sets
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void updateRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}
	
	/**
	 * Clears progressWhenReady in both cases, so a spinner asked for earlier is not shown later.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and telephony present when the type is a ringtone. Only then does it start
	 * SetRingtoneService with the item, the asset folder and the type; each failed check shows its
	 * own toast.
	 */
	private void setRingtoneFromItem(int index, int typeRingtone)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(typeRingtone)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
				return;
			}
			
			AudioItem audioItem = null;
			
			if (playlist.isValidIndex(index))
			{
				audioItem = playlist.get(index);
			}
			
			if (audioItem == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (audioItem.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(typeRingtone)), Toast.LENGTH_LONG).show();
				return;
			}
			
			// Only the ringtone type needs telephony; notification and alarm sounds are allowed
			// without it.
			if (!isTelephonyPresent() && typeRingtone == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			// The service reports back with RINGTONE_SET or ERROR broadcasts, which
			// SetRingtoneReceiver listens for.
			Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
			setRingtoneService.putExtra("com.quarirex.quranmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
			setRingtoneService.putExtra("com.quarirex.quranmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
			setRingtoneService.putExtra("com.quarirex.quranmp3offline.SetRingtoneService.RINGTONE_TYPE", typeRingtone);
			startService(setRingtoneService);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeName(int typeRingtone) {
		int nameId;
		switch (typeRingtone)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeRingtone));
		}
		
		return getString(nameId);
	}
	
    /**
     * Lowercases the genre and appends _event, giving podcast_event.
     */
    private static String buildEventName()
    {
    	String genre = "Podcast";
        String eventName = genre.toLowerCase();
        eventName += "_event";
                
        return eventName;
    }
	
	/**
	 * Text and scroll offset shown by the info dialog; all are saved and restored through the
	 * instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Display rotation read in onCreate; -1 when no display was returned.
	 */
	private int rotation = -1;
	
	/**
	 * A null telephony manager counts as present; only PHONE_TYPE_NONE counts as absent.
	 */
	private boolean isTelephonyPresent()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount fails the check.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Publishes a playlist shell with the id, manual source, shuffle and repeat modes and the
	 * detail activity, then asks the manager to expand it from the four resource arrays and save
	 * the result to Podcast21854_playlist.json. The result arrives as PLAYLIST_EXPANDED, or as
	 * ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast21854_PlaylistManager.class);
		
		Playlist.PlaylistExpander srcPlaylist = new Playlist.PlaylistExpander(this);
		srcPlaylist.id = "Podcast21854/podcast_playlist_7";
		srcPlaylist.source = Playlist.PlaylistSource.MANUAL;
		srcPlaylist.shuffleMode = getPlaybackOrder();
		srcPlaylist.repeatMode = Playlist.RepeatMode.OFF;
		srcPlaylist.detailActivity = "com.quarirex.quranmp3offline.Podcast16001_Episode";
		
		// The shell must be published before the EXPAND command starts.
		Podcast21854_PlaylistManager.setCurrentPlaylist(srcPlaylist.build());
		
		expandIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21854_track_files);
		expandIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21854_track_titles);
		expandIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21854_track_descriptions);
		expandIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21854_track_types);
		expandIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.FILENAME", "Podcast21854_playlist.json");
		expandIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		updateRefreshAnimation();
	}
	
	/**
	 * Reconciles the cache records of this playlist's items with the files on storage and with the
	 * audio service's current track in the background; onPostExecute redraws the list when
	 * anything changed.
	 */
	final class CacheStateSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			// onStop and onDestroy null the fields on the main thread while this loop runs
			final AudioCacheService audioCacheService = Podcast21854.this.audioCacheService;
			final AudioService audioService = Podcast21854.this.audioService;
			
			if (playlist == null || audioCacheService == null)
			{
				return changed;
			}
			
			boolean storageAvailable = StorageUtils.isStorageAvailable();
			boolean downloadOnWiFi = NetworkUtils.isDownloadOnWiFi();
			
			if (audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				AudioItem serviceItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
				
				int count = playlist.size();
				
				for(int i = 0; i < count; i++)
				{
					// Checked per item, so a cancel from onStop stops the loop between items.
					if (isCancelled()) break;							
					
					AudioItem item = playlist.get(i);
					if (item == null) continue;
					
					String from = item.uri;
					boolean serviceItemIsItem = item.matches(serviceItem);
					
					if (audioCacheService.isCached(from))
					{
						// A completed record whose file is missing is marked incomplete; a
						// DOWNLOADED record that is not yet completed becomes completed if its
						// file exists, or NONE if not. A file counts as present only with storage
						// available, a non-empty file name and an existing path.
						CacheItem cacheItem = audioCacheService.getCacheItem(from);
						if (cacheItem.completed)
						{
							boolean fileExists = storageAvailable && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
							
							if (!fileExists)
							{
								audioCacheService.setCompleted(from, false);
								changed = true;
							}
						}
						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
						{
							// Both outcomes change the record, so changed is set either way.
							boolean fileExists = storageAvailable && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
							
							if (fileExists)
							{
								audioCacheService.setCompleted(from, true);
							}
							else
							{
								audioCacheService.setStatus(from, CacheItem.CacheStatus.NONE);
							}
							
							changed = true;
						}
						
						// With download-on-WiFi set, queued remote non-live items start
						// downloading; items marked playing or streaming that are not the
						// service's current track are set to STOPPED.
						CacheItem.CacheStatus status = cacheItem.status;
						
						if (downloadOnWiFi && status == CacheItem.CacheStatus.QUEUED)
						{
							if (item.isRemote() && !item.type.isLiveStream()) audioCacheService.download(item.uri, false);
						}
						else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
						{
							// When the service plays another playlist, samePlaylist is false and
							// any such item is stopped.
							if (!samePlaylist || !serviceItemIsItem)
							{
								audioCacheService.setStatus(from, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
					}
					
					// The service's current track gets STREAMING or PLAYING while playing and
					// PAUSED while paused; other states leave its record as is.
					if (samePlaylist && serviceItemIsItem)
					{
						if (audioService.isPlaying())
						{
							if (audioService.isStreaming())
							{
								audioCacheService.setStatus(from, CacheItem.CacheStatus.STREAMING);
							}
							else
							{
								audioCacheService.setStatus(from, CacheItem.CacheStatus.PLAYING);
							}
							
							changed = true;
						}
						else if (audioService.isPaused())
						{
							audioCacheService.setStatus(from, CacheItem.CacheStatus.PAUSED);
							changed = true;
						}
					}
				}
			}
			else
			{
				// With no audio service only the file checks run, and no playback status is
				// touched.
				int count = playlist.size();
				
				for(int i = 0; i < count; i++)
				{
					if (isCancelled()) break;							
					
					AudioItem item = playlist.get(i);
					if (item == null) continue;
					
					String from = item.uri;
					
					if (audioCacheService.isCached(from))
					{
						CacheItem cacheItem = audioCacheService.getCacheItem(from);
						if (cacheItem.completed)
						{
							boolean fileExists = storageAvailable && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
							
							if (!fileExists)
							{
								audioCacheService.setCompleted(from, false);
								changed = true;
							}
						}
						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
						{
							boolean fileExists = storageAvailable && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
							
							if (fileExists)
							{
								audioCacheService.setCompleted(from, true);
							}
							else
							{
								audioCacheService.setStatus(from, CacheItem.CacheStatus.NONE);
							}
							
							changed = true;
						}
					}
				}
			}
			
			return changed;
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		/**
		 * A cancelled task, or one with no changes, leaves the list as it is.
		 */
		@Override
		protected void onPostExecute(final Boolean changed)
		{
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Asks the manager to load Podcast21854_playlist.json if it is younger than the given age in
	 * milliseconds; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(long maxAgeMSecs)
	{
		Intent loadIntent = new Intent("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.action.LOAD", null,
				Podcast21854.this,
				Podcast21854_PlaylistManager.class);
		
		loadIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.FILENAME", "Podcast21854_playlist.json");
		loadIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
		startService(loadIntent);
	}

	/**
	 * Saves the first fully visible row to this activity's private preferences, along with the
	 * playlist's playback state name and current index.
	 */
	private void savePlaylistState()
	{
		if(layoutManager == null) return;
		
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, as with an empty list or no fully visible row, is stored as row 0.
		if(firstIndex == RecyclerView.NO_POSITION) firstIndex = 0;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;
		
		editor.putInt("listIndex", firstIndex);
		
		if(playlist != null)
		{
			AudioService.PlaybackState playerState = playlist.playbackState;
			// name() requires playlist.playbackState to be set.
			editor.putString("playerState", playerState.name());
			int currentTrack = playlist.getCurrentIndex();
			editor.putInt("currentTrack", currentTrack);
		}
		
		editor.commit();
	}
	
	/**
	 * Scrolls to the saved row, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs == null) return;
		
		int i = prefs.getInt("listIndex", 0);
		if(layoutManager != null) layoutManager.scrollToPosition(i);
	}
	
	/**
	 * Publishes this playlist to the manager first, so the SAVE command writes this one to
	 * Podcast21854_playlist.json; the reply is PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.quarirex.quranmp3offline.Podcast21854.PlaylistManager.action.SAVE", null,
				Podcast21854.this,
				Podcast21854_PlaylistManager.class);
		
		savePlaylistIntent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.FILENAME", "Podcast21854_playlist.json");
		Podcast21854_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}
}
