/*
 * onCreate registers receiver for the playlist manager's broadcasts and the service's state
 * changes, then asks the manager to load PLAYLIST_FILE; each broadcast either expands the playlist
 * from the resource arrays or shows the manager's current playlist through setPlaylist. The
 * service is bound in onStart and unbound in onStop. Track information flows from the context menu
 * to DIALOG_GETTING_TRACKINFO, whose onPrepareDialog starts one of three fetches. Their callbacks
 * fill the info fields, clear pendingTrackItem and trackInfoTask, and show DIALOG_TRACKINFO, which
 * reads those fields.
 */
package com.quarirex.quranmp3offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio90181 section: lists its tracks, loaded through Audio90181_PlaylistManager (expanded
 * from the section's arrays where none is saved), plays a tapped track through AudioService, and
 * shows a track's information from its row's context menu.
 */
public class Audio90181 extends AndromoActivity implements ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener
{
	/**
	 * Managed dialog ids for showDialog, removeDialog and onCreateDialog; the two must differ.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACKINFO = 3;
	/**
	 * Marks this screen's context menu entries, whose item id carries the row position.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Both the load and the save after expanding use this name, so once the playlist is expanded,
	 * later loads find it and the arrays are not expanded again.
	 */
	private static final String PLAYLIST_FILE = "Audio90181_playlist.json";
	/**
	 * Prefix of the manager's broadcast actions, completed with PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED.
	 */
	private static final String BROADCAST = "com.quarirex.quranmp3offline.Audio90181.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.quarirex.quranmp3offline.PlaylistManager.extra.";

	/**
	 * Built on the main thread while the activity is constructed, so posted Runnables run there
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private PlaylistAdapter adapter;
	/**
	 * Non-null only between onServiceConnected and onStop or a disconnect; every use checks it.
	 */
	private AudioService audioService;
	/**
	 * Inflated each time DIALOG_TRACKINFO is created, and filled by onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The playlist the adapter shows, or null until one is loaded.
	 */
	private Playlist playlist;

	// what the track info dialog shows, set by showTrackInfo, TrackInfoReceiver and ShowItemDescription
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/**
	 * Where the dialog's scroll view is put; every path here sets it to 0.
	 */
	int infoScrollY;
	// the track info dialog is showing, or about to
	boolean trackInfoPending;
	// the track whose information DIALOG_GETTING_TRACKINFO fetches, and the fetch
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	// a live stream's path, kept by StreamStatusListener.onPathResult
	volatile String streamPath;

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder holding the service; calling setPlaylist again
			// lets a playlist loaded before the connection be replaced by the service's instance.
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			setPlaylist(playlist);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The filter admits only four actions, so the final branch serves both PLAYLIST_LOADED
			// and PLAYLIST_EXPANDED.
			if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) expandPlaylist();
			else if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) adapter.notifyDataSetChanged();
			else setPlaylist(Audio90181_PlaylistManager.getCurrentPlaylist());
		}
	};

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The answer also decides, in AndromoActivity.onCreate, whether the Up arrow is shown.
		return new ParentChecker().isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate loads audio_main and sets up the toolbar, which setToolbarTitle and
		// findViewById below need.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio90181_activity_title);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, this, this, null, null, R.layout.podcast_list_row_podcast21854);
		recyclerView.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
		// An intent matches only if the filter has all of the intent's categories, so broadcasts
		// with no category or with CATEGORY_DEFAULT both get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver stays registered for the activity's whole life, including while it is
		// stopped, until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// PLAYLIST_NOT_LOADED, where none is saved, expands the playlist from the arrays
		startService(Audio90181_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
		// BIND_AUTO_CREATE creates the service if it is not running; the player type matches the
		// one onItemClick sends.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		unbindService(connection);
		// Unbinding does not call onServiceDisconnected, so the field is cleared here.
		audioService = null;
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running is cancelled before the receiver is unregistered.
		if (trackInfoTask != null) trackInfoTask.cancel(true);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	// shows p, or the service's instance of it where the service holds it, with its current track and state
	private void setPlaylist(Playlist p)
	{
		// A null p is shown as null, and with no service bound p is shown as given.
		if (audioService != null && p != null && p.isSameAs(audioService.getPlaylist())) p = audioService.getPlaylist();
		playlist = p;
		adapter.setPlaylist(p);
	}

	private void expandPlaylist()
	{
		// the manager expands the arrays into a copy of this template, which carries the id and track_base_url
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
		template.id = "Audio90181/audio_playlist";
		template.name = getString(R.string.Audio90181_activity_title);
		Audio90181_PlaylistManager.setCurrentPlaylist(template.build());

		// The extras carry the resource ids of the arrays, not their contents;
		// SAVE_AFTER_EXPANDING with PLAYLIST_FILE writes the result where the next load looks.
		Intent intent = new Intent(Audio90181_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio90181_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio90181_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio90181_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio90181_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio90181_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	public void onItemClick(int position)
	{
		// Taps are dropped until the service connects and a playlist arrives.
		if (audioService == null || playlist == null) return;
		// The service gets this playlist first, so EXTRA_TRACK_INDEX picks the tapped row of this
		// list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
		startService(intent);
	}

	// the play controls of audio_main: play starts the current track, the others go to the service as they are
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.play)
		{
			// A playlist with no current track gives an index below 0, which Math.max turns into
			// 0, so play starts the first track.
			if (playlist != null) onItemClick(Math.max(playlist.getCurrentIndex(), 0));
		}
		else if (audioService != null && id != R.id.indicator_shuffle && id != R.id.indicator_repeat)
		{
			// Ids other than pause, stop and prev all send the next action.
			String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ? audioService.getStopAction()
					: id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		AudioItem item = playlist != null ? playlist.get(position) : null;
		// No menu opens for a row with no item.
		if (item == null) return;
		menu.setHeaderTitle(item.title);
		menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.track_information);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() != MENU_GROUP_TRACK_INFO || playlist == null) return super.onContextItemSelected(item);
		// onPrepareDialog starts the fetch for the pending track
		pendingTrackItem = playlist.get(item.getItemId());
		// Every showDialog runs onPrepareDialog, so each request starts a fresh fetch even when
		// the dialog is reused.
		showDialog(DIALOG_GETTING_TRACKINFO);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		if (id == DIALOG_GETTING_TRACKINFO)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next request builds a new
			// one.
			progress.setOnCancelListener(dialog -> {
				if (trackInfoTask != null) trackInfoTask.cancel(true);
				trackInfoTask = null;
				pendingTrackItem = null;
				removeDialog(id);
			});
			return progress;
		}
		if (id != DIALOG_TRACKINFO) return super.onCreateDialog(id);
		trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
		return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_information)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(dialog -> trackInfoPending = false)
				.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO && trackInfoPending)
		{
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle == null || infoTitle.isEmpty()
					? getString(R.string.track_has_no_title) : infoTitle);
			showInfo(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showInfo(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			showInfo(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
			showInfo(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
			showInfo(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, infoScrollY);
		}
		else if (id == DIALOG_GETTING_TRACKINFO)
		{
			// DIALOG_GETTING_TRACKINFO cannot be removed while it is prepared, so ShowTrackInfoError is posted
			AudioItem item = pendingTrackItem;
			if (item == null)
			{
				handler.post(new ShowTrackInfoError(this));
			}
			else if (item.type.isLiveStream())
			{
				// A live stream gets a status query, whose StreamStatusListener passes the result
				// to showTrackInfo.
				ShoutcastTask task = new ShoutcastTask(new StreamStatusListener(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
			else if (item.isAsset())
			{
				try
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoReceiver(this, item));
					// openFd throws IOException for an asset it cannot open as a descriptor, and
					// the error is posted instead; trackInfoTask is set only once the task has
					// started.
					task.execute(getAssets().openFd(item.uri));
					trackInfoTask = task;
				}
				catch (IOException e)
				{
					handler.post(new ShowTrackInfoError(this));
				}
			}
			else
			{
				// Any other track is read from its uri by RemoteTrackInfoTask.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoReceiver(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
	}

	// the text under its heading and line, or none of the three where there is no text
	private static void showInfo(View view, int heading, int line, int text, String value)
	{
		// An infoArtist of "" hides the artist heading, line and text together.
		int visibility = value == null || value.isEmpty() ? View.GONE : View.VISIBLE;
		view.findViewById(heading).setVisibility(visibility);
		view.findViewById(line).setVisibility(visibility);
		TextView textView = (TextView) view.findViewById(text);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	/** Shows a live stream's status, or, where there is none, posts ShowItemDescription with the track's own information. */
	void showTrackInfo(AudioItem item, PlaybackResult result)
	{
		// With no status, null or empty, the dialog falls back to the track's own title and
		// description.
		if (result == null || result == PlaybackResult.empty())
		{
			handler.post(new ShowItemDescription(this, item));
			return;
		}
		removeDialog(DIALOG_GETTING_TRACKINFO);
		trackInfoTask = null;
		pendingTrackItem = null;
		String songTitle = result.getSongTitle();
		// An item titled "A" playing song "B" gives "A\n\nB"; an empty song title gives just "A".
		infoTitle = songTitle.isEmpty() ? item.title : item.title + "\n\n" + songTitle;
		// A non-zero status reads as online and zero as offline; the listener, peak, maximum and
		// bitrate lines follow, one per line.
		infoComment = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + "\n"
				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + "\n"
				+ getString(R.string.metadata_max_listeners, result.maxListeners) + "\n"
				+ getString(R.string.metadata_bitrate, result.bitrate);
		// Empty strings hide these rows, so nothing from an earlier track shows.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
		infoScrollY = 0;
		trackInfoPending = true;
		showDialog(DIALOG_TRACKINFO);
	}

	/**
	 * Forwards playback stats to the outer activity and records the resolved stream path.
	 */
	static final class StreamStatusListener implements TrackInfoTask.Listener {
		final Audio90181 outer;
		final AudioItem item;

		StreamStatusListener(Audio90181 audio90181, AudioItem audioitem)
		{
			outer = audio90181;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(PlaybackResult result)
		{
			outer.showTrackInfo(item, result);
		}

		public final void onPathResult(String path, int statuscode)
		{
			// Only codes -1 and -3 store the path; any other code leaves streamPath unchanged.
			switch (statuscode) {
			default:
				break;

			case -3: 
			case -1:
				outer.streamPath = path;
				break;
			}
		}

	}

	/**
	 * Fills the outer activity's info fields from the fetched track info, then opens the track info dialog.
	 */
	static final class TrackInfoReceiver implements TrackInfoCallback {
		final Audio90181 outer;
		final AudioItem item;

		TrackInfoReceiver(Audio90181 audio90181, AudioItem audioitem)
		{
			outer = audio90181;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			// close the "loading track info" dialog
			outer.removeDialog(DIALOG_GETTING_TRACKINFO);
			outer.trackInfoTask = null;
			// The title is always the item's own, not a tag read from the file.
			outer.infoTitle = item.title;
			// With null info the fields are blanked, so values from a previous track never show.
			if (trackinfo != null)
			{
				outer.infoArtist = trackinfo.artist;
				outer.infoAlbum = trackinfo.album;
				outer.infoYear = trackinfo.year;
			} else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			// The comment is always cleared, whatever the info holds.
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.infoScrollY = 0;
			outer.trackInfoPending = true;
			outer.pendingTrackItem = null;
			// open the track info dialog
			outer.showDialog(DIALOG_TRACKINFO);
		}
	}

	/**
	 * Shows the info dialog with only the item's title and description; every other field is blank.
	 */
	static final class ShowItemDescription implements Runnable {
		final Audio90181 outer;
		final AudioItem item;

		ShowItemDescription(Audio90181 audio90181, AudioItem audioitem)
		{
			outer = audio90181;
			item = audioitem;
		}

		@Override
		public final void run()
		{
			// close the "loading track info" dialog
			outer.removeDialog(DIALOG_GETTING_TRACKINFO);
			outer.trackInfoTask = null;
			outer.pendingTrackItem = null;
			// Same field values as a null result in TrackInfoReceiver.
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.infoScrollY = 0;
			outer.trackInfoPending = true;
			// open the track info dialog
			outer.showDialog(DIALOG_TRACKINFO);
		}
	}

	/**
	 * Closes the progress dialog and shows a toast; it opens no info dialog and leaves the info
	 * fields as they were.
	 */
	static final class ShowTrackInfoError implements Runnable {
		final Audio90181 outer;

		ShowTrackInfoError(Audio90181 audio90181)
		{
			outer = audio90181;
		}

		@Override
		public final void run()
		{
			// close the "loading track info" dialog
			outer.removeDialog(DIALOG_GETTING_TRACKINFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
