/*
 * Shows one episode of a podcast playlist, with its title, date, description, seek bar, play and
 * pause buttons and status text, and lets the user play, stream, download, cancel, delete or
 * rewind it. onStart takes the playlist from Podcast21854_PlaylistManager, loads the track, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers. Commands go out as action
 * intents or direct service calls. Broadcasts come back into the receivers, which filter them
 * against the shown track's URI and refresh buttons, seek bar, status text and menu items. The
 * fields playlist, trackIndex, audioService and audioCacheService are shared state that most
 * methods check for null or -1 first.
 */
package com.quarirex.quranmp3offline;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarirex.quranmp3offline.AudioService.PlaybackState;
import com.quarirex.quranmp3offline.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Episode screen for one track of the Podcast21854 playlist. It drives playback through
 * AudioService and downloads through AudioCacheService, binding both in onStart and releasing them
 * in onStop.
 */
public class Podcast16001_Episode extends AndromoActivity {
	// base
	private static boolean downloadEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and the text views. It keeps this starting value when
	 * applyThemeColor(-1) finds no toolbar theme resource.
	 */
	private int iconColor = -0x20000001;
	/**
	 * Filled from the binder in onServiceConnected and cleared on disconnect and in onStop. It is
	 * null whenever the service is unbound, so each use is guarded.
	 */
	private AudioService audioService;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Activity index of the Podcast21854 screen, looked up once in onCreate while it is still -1.
	 */
	int podcastId = -1;
	/**
	 * Index in playlist of the episode shown here; -1 means no track has been loaded. It can
	 * differ from playlist.getCurrentIndex(), which is the track the playlist marks as current. It
	 * survives rotation through the "Track" key in the saved state.
	 */
	private int trackIndex = -1;
	/**
	 * Mode used by the play button and the play context item; onStart overwrites it with the
	 * preference default each time.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * The four menu item fields are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so the update methods skip them until then.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Runs the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	// audio cache
	private AudioCacheService audioCacheService;
	/**
	 * Set when bindService is called for the cache service, before the connection arrives.
	 * Together with audioCacheBound it stops onStart from binding twice and tells onStop that
	 * unbindService is due.
	 */
	private boolean audioCacheBindRequested;
	private boolean audioCacheBound;

	// seekbar
	private SeekBar seekBar;

	// status text
	private TextView statusView;

	// current time
	private TextView timeCurrentView;

	// total time
	private TextView timeTotalView;

	// download progress
	private ProgressBar downloadProgress;

	// buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container whose click listener updateControlButtons swaps between pause and play; it also
	 * opens the context menu.
	 */
	private View buttonsView;

	// indicators
	private boolean audioServiceBound;
	/**
	 * True from a bindService call to AudioService until onStop clears it. Together with
	 * audioServiceBound it keeps onStart from issuing a second bind while the first is pending.
	 */
	private boolean audioServiceBinding;

	// local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// toolbar
	private boolean shareEnabled = true;

	/**
	 * Lazy lookup cached in the field. onStop clears the field, so it is found again after a
	 * restart. Callers test the result and then use the field directly, which works because this
	 * getter has filled it.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * Single instances, so updateControlButtons can switch buttonsView between them without
	 * creating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Returns the cache's status for the file unless the cache service is unbound or reports NONE,
	 * in which case defaultStatus is returned. Example: a Playing broadcast for a file the cache
	 * marks DOWNLOADED shows DOWNLOADED; with NONE it shows PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String file, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		AudioCacheService audioCacheService = this.audioCacheService;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(file);
		}
		if (status != CacheStatus.NONE) {
			return status;
		}
		return defaultStatus;
	}

	/**
	 * A newColor of -1 means take the text colour of the toolbar theme. Any other value is used as
	 * given, as onToolbarSwatchReady does with the swatch text colour.
	 */
	private void applyThemeColor(int newColor) {
		// themes
		if (newColor == -1) {
			// A result of 0 means no toolbar theme attribute resolved; iconColor then keeps its
			// previous value.
			int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				iconColor = newColor;
			}
		} else {
			iconColor = newColor;
		}
		// play button
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		// pause button
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		// time current
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(iconColor);
		}
		// status text
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(iconColor);
		}
		// time total
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(iconColor);
		}
		// track text
		TextView trackTextTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextTextView != null) {
			trackTextTextView.setTextColor(iconColor);
		}
		// date text
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(iconColor);
		}
	}

	/**
	 * startService delivers the action intent, such as PLAY, on every call. Binding happens only
	 * if not yet bound. When already bound, onServiceConnected will not fire again, so the seek
	 * bar is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		// bind
		if (!this.audioServiceBound) {
			this.audioServiceBinding = true;
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the entry only when no item with this id exists, so the menu never holds two entries
	 * for one id.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}

	/**
	 * On connect it reconciles this screen's playlist with the one in the service, or adopts the
	 * service's playlist when this screen has none. It then refreshes seek bar, menu and blinking
	 * state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get binder
			ServiceBinder binder = (ServiceBinder) service;
			// If the binder's reference yields null, the connection is ignored and
			// audioServiceBound stays false.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}

			// set flag
			audioServiceBound = true;

			// update seekbar
			updateSeekBar();

			// handle playlist
			if (playlist != null) {
				// get service playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. Player type 2 is the value the receivers
				// and the branch below test to recognise playback from this kind of screen.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// For the same playlist, the service's own instance is adopted, so its current
					// index and playback state are what this screen reads.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// A different playlist replaces the service's only when that one is not
						// preparing, playing or paused, so active playback elsewhere is left
						// running.
						if (servicePlaylist.playbackState != PlaybackState.Preparing
								&& servicePlaylist.playbackState != PlaybackState.Playing
								&& servicePlaylist.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// invalidate options menu for context menu
				supportInvalidateOptionsMenu();

				// update blinking status
				if (audioService != null) {
					// Restarts the blinking time display after reconnecting, but only when this
					// screen shows the playlist's current track and the service is paused on that
					// same item.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								if (currentItem.matches(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				}
			}
			// handle lost service
			else {
				// Without a local playlist, the service playlist is taken over only if it is
				// non-empty and of player type 2. It must also be owned by this activity class,
				// matched by its detail activity or by a class name that contains its name.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					if (servicePlaylist.size() > 0) {
						if (audioService.playerType == 2) {
							String activityClassName = Podcast16001_Episode.this.getClass().getName();
							if (activityClassName.equals(servicePlaylist.detailActivity)
									|| activityClassName.contains(servicePlaylist.name)) {
								playlist = servicePlaylist;
								// Jumps the screen to whatever track the adopted playlist marks as
								// current.
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the reference so that guarded calls stop reaching a dead service.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect it selects the shared cache file, merges the podcast cache file into it, then
	 * refreshes status text, stored seek position and menu items for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get binder
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			// set flag
			audioCacheBound = true;

			// select cache
			if (audioCacheService != null) {
				// Called in this order here and again in onStart when the service is already
				// bound.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast21854_cache.dat");

				if (playlist != null) {
					// get(trackIndex) may return null, for example while trackIndex is still -1,
					// and then the status and seek updates are skipped.
					AudioItem currentItem = playlist.get(trackIndex);
					if (currentItem != null) {
						String fromUri = currentItem.uri;

						// update status text
						updateStatusFor(fromUri);

						// update seekbar progress
						// if track is not the one playing
						boolean trackPlaying = isCurrentTrackPlaying();
						// When the service is on this track, updateSeekBar shows the live
						// position, so the cached value is applied only otherwise.
						if (!trackPlaying) {
							updateSeekProgressFromCache(fromUri);
						}
					}

					// update menu items
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Handles AudioService broadcasts: state changes drive buttons, blinking and status text;
	 * position changes move the seek bar and store the position in the cache; track changes load
	 * the new track; errors set the error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// state changed
			if ("com.quarirex.quranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.quarirex.quranmp3offline.extra.STATE");
				int playerType = intent.getIntExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.quarirex.quranmp3offline.extra.CURRENT_ITEM");

				// audio stream or podcast is playing
				if (playerType == 2 && playlist != null) {
					// check current item
					if (item != null && playlist.getCurrentIndex() == trackIndex) {
						// Acts only when the broadcast item matches the playlist's current item
						// and this screen shows that index; any other case falls through to the
						// reset below.
						if (item.matches(playlist.getCurrentItem())) {
							// A null or unknown state string makes valueOf throw here.
							PlaybackState playerState = PlaybackState.valueOf(state);
							updateControlButtons(playerState == PlaybackState.Playing);
							if (playerState == PlaybackState.Playing) {
								updateSeekBar();
								stopBlinking();
								updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
							} else if (playerState == PlaybackState.Paused) {
								startBlinking();
								updateStatusText(CacheStatus.PAUSED);
							} else if (playerState == PlaybackState.Stopped) {
								resetSeekBar();
								stopBlinking();
								updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
							} else if (playerState == PlaybackState.Preparing) {
								stopBlinking();

								if (playlist != null) {
									AudioItem playlistItem = playlist.get(trackIndex);
									if (playlistItem != null) {
										// Buffering is shown only for a remote item not yet
										// downloaded; a downloaded file plays from disk and the
										// status is left as is.
										if (playlistItem.isRemote()) {
											if (audioCacheService == null
													|| !audioCacheService.isDownloaded(playlistItem.uri)) {
												setStatusMessage(getString(R.string.buffering));
											}
										}
									}

								}
							}

							// update menu items
							if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
								updateGotoTrackMenuItem();
							}

							// Returning skips the reset below, which is meant for broadcasts about
							// another player type or another track.
							return;
						}
					}
				}
				// other type of file is playing
				resetSeekBar();
				// Reached for another player type, for no playlist, or for another track: the
				// controls fall back to the idle look.
				updateControlButtons(false);
				stopBlinking();
			}
			// position changed
			else if ("com.quarirex.quranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
				// file
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILE");
				// Positions for any other file are ignored, so a second player cannot move this
				// bar.
				if (isCurrentFile(fromUri)) {
					// seek position
					int seekPosition = intent.getIntExtra("com.quarirex.quranmp3offline.extra.SEEK_POSITION", 0);

					// update seek bar
					if (getSeekBar() != null) {
						// getSeekBar has just filled the field, so seekBar is not null here.
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}

					// update cache
					if (audioCacheService != null) {
						// Storing each position lets updateSeekProgressFromCache restore it after
						// the screen or the service restarts.
						audioCacheService.setProgress(fromUri, seekPosition);
					}
				}
			}
			// now playing text changed
			else if ("com.quarirex.quranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			}
			// track changed
			else if ("com.quarirex.quranmp3offline.broadcast.TRACK_CHANGED".equals(action)) {
				// The -1 default also differs from any loaded index, so it reaches loadTrack,
				// which only acts when playlist.get returns an item.
				int playlistItemIndex = intent.getIntExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", -1);
				if (playlistItemIndex != trackIndex) {
					loadTrack(playlistItemIndex);
				}
			}
			// error
			else if ("com.quarirex.quranmp3offline.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to FileDownloader progress, cancel and error broadcasts for the shown file only; it
	 * updates status text, the download progress bar and menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// progress
			if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// check song item
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				// Null or empty URIs are ignored; any other URI must equal the shown track's URI.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("com.quarirex.quranmp3offline.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.quarirex.quranmp3offline.extra.TOTAL_BYTES", 0);
						// A known total gives an "x of y" message and a progress bar; a total of 0
						// means the size is unknown, so only the bytes so far are shown.
						if (total > 0) {
							String message = FormatUtils.formatProgress(context,
									progress,
									total,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);

							// convert byte counts to progress bar units
							int p = FormatUtils.toProgressUnits(progress);
							int t = FormatUtils.toProgressUnits(total);

							// update progress bar
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(t);
								downloadProgress.setProgress(p);
								// The bar hides itself once progress reaches the total.
								downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
							}
						} else {
							String message = FormatUtils.formatSize(context,
									progress,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						// Refreshed on every progress tick so that the download and cancel entries
						// follow the cache status.
						updateMenuItems();
					}
				}
			}
			// cancelled
			else if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// check song item
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateStatusText(CacheStatus.CANCELLED);
						// The progress bar is hidden so a partial bar is not left behind after a
						// cancel.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			// error
			else if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
				// check song item
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// An error text from the sender is shown inside the error_message string;
						// without one, the generic ERROR label is used.
						String errorMessage = intent.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to AudioCache broadcasts. LOADED refreshes menus for the two cache files used here.
	 * The other actions apply only to the shown file: they update status text and menu items, and
	 * on DOWNLOADED they also write the final status into the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// loaded
			if ("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				if (filename != null) {
					// Only the two files passed to selectCache and mergeAndDelete count here.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast21854_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			// downloading
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");

				// check song item
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			}
			// downloaded
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// check song item
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				// DOWNLOADED and ALREADY_IN_CACHE are treated alike, since both leave the file in
				// the cache.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						// update status text
						updateStatusText(CacheStatus.DOWNLOADED);
						// update cache
						if (audioCacheService != null && playlist != null) {
							// -1 stands for "no position" unless the AudioService is on this track.
							// Then only the status is written and any stored position is kept.
							int seekPosition = -1;
							// isCurrentTrackPlaying is true only when audioService is non-null, so
							// the next call cannot hit a null service.
							if (isCurrentTrackPlaying()) {
								seekPosition = audioService.getPosition();
							}
							if (seekPosition != -1) {
								audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			// deleted
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// The deleted message stays for 4500 ms before the runnable below replaces
						// it with the real status.
						setStatusMessage(context.getString(R.string.status_deleted));
						// update status
						if (handler != null) {
							// The runnable reads the fields when it runs. After onStop both
							// services are null, so only the menu items are refreshed.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// update status
									if (audioService != null) {
										// A playing or paused service wins over the cache status.
										// This branch does not compare the service's track with
										// the shown one.
										if (audioService.isPlaying()) {
											updateStatusText(CacheStatus.PLAYING);
										} else {
											if (audioService.isPaused()) {
												updateStatusText(CacheStatus.PAUSED);
											} else {
												if (audioCacheService != null) {
													updateStatusText(audioCacheService.getStatus(getCurrentFile()));
												}
											}
										}
									} else {
										if (audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									// update menu items
									updateMenuItems();
								}
							}, 4500);
						}

						// alert user
						Toast.makeText(Podcast16001_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			// cancelled
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Same URI filter as the other branches; the cache service's cancel only changes
				// status and menus, with no progress bar to hide.
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// update status text
						updateStatusText(CacheStatus.CANCELLED);

						// update menu items
						updateMenuItems();
					}
				}
			}
			// error
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheStatus.ERROR);
						}

						// update menu items
						updateMenuItems();
					}
				}
			}
			// status change
			else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file in the FILE extra, not in FROM_URI as the other
				// actions here do.
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILE");

				// check song item
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String statusString = intent.getStringExtra("com.quarirex.quranmp3offline.extra.STATUS");
						if (statusString != null) {
							// update status text
							CacheStatus status = CacheStatus.valueOf(statusString);
							updateStatusText(status);

							// update menu items
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts playback of the shown track in the default play mode.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Chooses how to play the shown track. Local files and assets are sent straight to
	 * AudioService. Remote non-content items play from the cache if they are downloaded, else
	 * stream in STREAM mode, else start a download that plays when done. An invalid index, a
	 * content URI or a not-downloadable item in another mode does nothing.
	 */
	private void playTrack(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// hand the playlist to the service
			if (audioService != null) {
				// The playlist is handed over before the PLAY intent, so the service's TRACK_INDEX
				// refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.get(trackIndex);
			if (item != null) {
				if (item.isFile() || item.isAsset()) {
					// play local file
					Intent intent = new Intent("com.quarirex.quranmp3offline.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					intent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar position, and the same value is stored in
					// the cache so both agree.
					int seekPosition = getSeekProgress();
					intent.putExtra("com.quarirex.quranmp3offline.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					updateStatusText(CacheStatus.PLAYING);
					startAndBindService(intent);
				} else if (!item.isContent() && item.isRemote()) {
					if (audioCacheService != null) {
						// play downloaded file
						if (audioCacheService.isDownloaded(item.uri)) {
							Intent intent = new Intent("com.quarirex.quranmp3offline.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							intent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							intent.putExtra("com.quarirex.quranmp3offline.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// STREAMING is shown only if the service is already on this file and
							// streaming; otherwise PLAYING.
							updateStatusText(audioService != null
									&& audioService.hasCurrentTrack() && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAndBindService(intent);
							return;
						}
						// stream
						if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.quarirex.quranmp3offline.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							intent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							intent.putExtra("com.quarirex.quranmp3offline.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// The reverse test: PLAYING only if the service already plays this
							// file from the cache, else STREAMING.
							updateStatusText(audioService != null
									&& audioService.hasCurrentTrack() && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAndBindService(intent);
							return;
						}
						// download before playing
						if (isDownloadable(item.uri)) {
							String fromUri = item.uri;
							if (fromUri != null && fromUri.length() > 0) {
								// Without external storage the download is not started and a toast
								// explains why.
								if (StorageUtils.isStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekProgress());
									// A fresh request code keeps this PendingIntent from matching
									// an earlier one with the same intent and code, which the
									// system would reuse.
									PendingIntent playIntent = Podcast21854.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next());
									// A false return means the cache service did not accept the
									// download.
									if (!audioCacheService.download(fromUri, false, true, playIntent)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									return;
								}
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					} else {
						// Remote items need the cache service for every path, so an unbound
						// service ends here with a toast.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Acts only when the service is on this track. PAUSED is written to the cache before the PAUSE
	 * action is sent.
	 */
	private void pausePlayback() {
		if (isCurrentTrackPlaying()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.quarirex.quranmp3offline.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Falls back to 0 when the seek bar view is absent, so playback then starts from the
	 * beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * STOPPED and READY show an empty line; every other status shows its label.
	 */
	private void updateStatusText(CacheStatus cacheStatus) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// get status string
			String statusString;
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
				statusString = "";
			} else {
				statusString = cacheStatus.getLabel(this);
			}
			// set status text
			statusView.setText(statusString);
		}
	}

	/**
	 * Only a stored position above 0 moves the bar, so a 0 or negative value leaves it where it
	 * was.
	 */
	private void updateSeekProgressFromCache(String fromUri) {
		// prepare for seeking
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(fromUri);
			// do nothing if no position is stored
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(FormatUtils.formatTime(seekPosition));
				}
			}
		}
	}

	/**
	 * Looks up the views lazily. isPlaying true shows pause and makes a tap on the container
	 * pause; false shows play and makes a tap play.
	 */
	private void updateControlButtons(boolean isPlaying) {
		// play button
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		// pause button
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		// buttons view, needed to switch event listeners
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		// set listener
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		// visibility
		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when the shown track is the one the playlist marks current, whether or not the service
	 * plays it.
	 */
	private boolean isCurrentTrack() {
		return playlist != null &&
			playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist, regardless of which track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
		playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Uses the service's currentIndex rather than the playlist's, so it is true while the service
	 * is on the shown track in any state.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex;
	}

	/**
	 * Null or empty URIs never match, so the "" that getCurrentFile returns with no track never
	 * counts as current.
	 */
	private boolean isCurrentFile(String fromUri) {
		return
			fromUri != null &&
				fromUri.length() > 0 &&
				fromUri.equals(getCurrentFile());
	}

	/**
	 * Returns "" instead of null when there is no playlist or item, so callers can call equals on
	 * it.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.get(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * False while the cache service is unbound. Otherwise true unless the status is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; CANCELLED or ERROR, for example, give true.
	 */
	private boolean isDownloadable(String fromUri) {
		// get cache status
		AudioCacheService audioCacheService = this.audioCacheService;
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
		// if file is any one of these, it can't be downloaded
		if (cacheStatus == CacheStatus.QUEUED
				|| cacheStatus == CacheStatus.DOWNLOADING
				|| cacheStatus == CacheStatus.DOWNLOADED
				|| cacheStatus == CacheStatus.PLAYING) {
			return false;
		}
		return true;
	}

	/**
	 * True only for QUEUED or DOWNLOADING; false while unbound.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		// get cache status
		AudioCacheService audioCacheService = this.audioCacheService;
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
		// waiting for or in download
		if (cacheStatus == CacheStatus.QUEUED
				|| cacheStatus == CacheStatus.DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * True only for DOWNLOADING, so a queued file gives false.
	 */
	private boolean isDownloading(String fromUri) {
		// get cache status
		AudioCacheService audioCacheService = this.audioCacheService;
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
		// in download
		if (cacheStatus == CacheStatus.DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to NONE when the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(String fromUri) {
		// get cache status
		AudioCacheService audioCacheService = this.audioCacheService;
		if (audioCacheService == null) {
			return CacheStatus.NONE;
		}
		return audioCacheService.getStatus(fromUri);
	}

	/**
	 * The item is visible when the service is bound, a track is loaded, the service holds this
	 * playlist and the shown track is not the current one. The menu is rebuilt only when
	 * visibility actually changes.
	 */
	private void updateGotoTrackMenuItem() {
		if (gotoCurrentTrackItem != null) {
			// get current visibility
			boolean currentVisible = gotoCurrentTrackItem.isVisible();
			// update visiblity
			boolean visible =
				audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&
					!isCurrentTrack();
			// last check, if menu item is to change visiblity then re-create option menu
			if (currentVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility from the cache status and rebuilds the
	 * menu only if one of them changed. Without a cache service or a playlist, all three are
	 * hidden.
	 */
	private void updateMenuItems() {
		// update menu items
		boolean invalidateMenu = false;

		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem item = playlist.get(trackIndex);
			// Only remote items that are not yet in the cache can be downloaded or cancelled.
			boolean isItemDownloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(fromUri);
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean visible = isItemDownloadable && isDownloadable(fromUri);
				if (currentVisible != visible) {
					downloadItem.setVisible(visible);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean visible = isItemDownloadable && isDownloading(fromUri);
				if (currentVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean visible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
				if (currentVisible != visible) {
					deleteItem.setVisible(visible);
					invalidateMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}

		// re-create options menu
		if (invalidateMenu) {
			// A single rebuild covers any number of changed items.
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Fills the header and controls for the item at playlistItemIndex and makes it the shown
	 * track. An index with no item leaves trackIndex and the screen unchanged.
	 */
	private void loadTrack(int playlistItemIndex) {
		if (playlist != null) {
			// get song item
			AudioItem item = playlist.get(playlistItemIndex);
			if (item != null) {
				// track index
				trackIndex = playlistItemIndex;
				// get name
				String itemName = item.title;
				// get description
				String itemDescription = item.description;
				// get date
				String dateText = "";
				// A parsable date becomes a relative span to now at minute resolution; an
				// unparsable value is shown as the raw text.
				if (item.year != null && item.year.length() > 0) {
					Date date = DateParser.parse(item.year);
					Date currentDate = new Date();
					if (date != null) {
						CharSequence dateTextSequence = DateUtils.getRelativeTimeSpanString(
							date.getTime(),
							currentDate.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateText = dateTextSequence.toString();
					} else {
						dateText = item.year;
					}
				}
				// set name
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(itemName);
				}
				// set track position
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The shown position is 1-based: trackIndex 0 in a 12-item playlist passes 1
					// and 12 to x_of_y.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				// set date
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				// set description
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// A null description shows the no_description text; an empty one is shown as
					// empty.
					if (itemDescription == null) {
						itemDescription = getString(R.string.no_description);
					}
					descriptionTextView.setText(itemDescription);
				}
				// artist
				String artist = "";
				TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				// artist is the empty literal set above, so the artist views always take the
				// hidden branch.
				if (artist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// get file
				String fromUri = item.uri;

				// update status
				updateStatusFor(fromUri);

				// get cache status
				CacheStatus cacheStatus = getCacheStatus(fromUri);

				// hide progress bar if status swithced from downloading to cached
				if (cacheStatus != CacheStatus.DOWNLOADING) {
					// Any status other than DOWNLOADING hides a bar left over from an earlier
					// track.
					hideDownloadProgress();
				}

				// update seek progress
				updateSeekProgressFromCache(fromUri);

				// set total time
				int duration = item.duration;
				// Durations of 0 or less leave the total time and bar maximum unchanged. A
				// positive duration is multiplied by 1000; 754 becomes 754000 for both the total
				// time text and the bar maximum.
				if (duration > 0) {
					setTotalTime(FormatUtils.formatTime(duration * 1000));
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}

				// update menu items
				updateGotoTrackMenuItem();
				updateMenuItems();

				// sync controls and status with the player state
				syncPlaybackState();

				// analytics labels (built but not sent)
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getActivityTitle(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * Looks up the bar lazily and keeps it in the field for the progress handler.
	 */
	private void hideDownloadProgress() {
		// hide download progress
		if (downloadProgress == null) {
			this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous text stays.
	 */
	private void updateStatusFor(String fromUri) {
		// get status
		if (audioCacheService != null) {
			CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
			updateStatusText(cacheStatus);
		}
	}

	/**
	 * Unlike updateStatusText, this shows raw text such as progress, buffering or an error
	 * message.
	 */
	private void setStatusMessage(String statusMessage) {
		// get status
		TextView statusTextView = this.statusView;
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
			this.statusView = statusTextView;
		}
		if (statusTextView != null) {
			statusTextView.setText(statusMessage);
		}
	}

	/**
	 * Starts toggling the current time view; stopBlinking undoes it.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Makes the time view visible again so it is not left hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (timeCurrentView != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Flipped on each tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible;

	// toggles the current time view while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until setCurrentTime has looked up the time view.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * If the service has this track prepared, the bar takes the service's duration and position.
	 * Otherwise it restores the cached position or falls back to 0. It then installs the user-drag
	 * listener and sets the buttons.
	 */
	private void updateSeekBar() {
		// seek bar
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		this.seekBar = seekBar;
		if (seekBar != null) {
			if (audioService != null) {
				// is track playing(either paused or playing) in the service
				boolean trackPlaying = playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					audioService.currentIndex == trackIndex;

				// if audio service is active and current track is the in the playlist
				if (audioService.isPrepared() && trackPlaying) {
					// set max for progress
					seekBar.setMax(audioService.getDuration());

					// set current position
					int seekPosition = audioService.getPosition();
					// Positions of 0 or less show "0:00" and a zero bar.
					String timeText = "0:00";
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						timeText = FormatUtils.formatTime(seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeText);

					// set max time
					int duration = audioService.getDuration();
					setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");

					// if playing then start updater
					if (audioService.isPlaying()) {
						// Starts the one-second polling loop in progressUpdater, which reposts
						// itself while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// restore position stored in cache
					// get item
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.get(trackIndex);
					}
					// prepare for seeking
					if (audioCacheService != null && item != null) {
						// A cached position is used only when it is above 0; otherwise the bar and
						// the time start from zero.
						int seekPosition = audioCacheService.getProgress(item.uri);
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(FormatUtils.formatTime(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				// set listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
																				boolean fromUser) {
						// Only user drags count, so the setProgress calls from broadcasts and the
						// updater do not seek the player back.
						if (fromUser && audioService != null) {
							boolean trackPlaying = playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.currentIndex == trackIndex;

							if (trackPlaying) {
								// Seeks the service only when it is on this track; otherwise the
								// new position is just stored for the next play.
								audioService.seekTo(progress);
							}
							setCurrentTime(FormatUtils.formatTime(progress));

							// update cache
							if (audioCacheService != null) {
								// Storing it lets playTrack start from the dragged position later.
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				// if playback of the track is either playing or paused then display correct button
				boolean isPlaying = audioService.isPlaying() && trackPlaying;
				// Paused counts as not playing, so the play button shows while paused.
				updateControlButtons(isPlaying);
			}
		}
	}

	/**
	 * Zeroes the bar and the time text, for example after Stopped or when another player is
	 * active.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Polls the service once a second while it plays this track and moves the bar. It stops
	 * reposting once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only while the bar exists and the service is playing or paused; a paused
			// service gets one final update without a repost.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean trackPlaying = playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					audioService.currentIndex == trackIndex;
				if (trackPlaying) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Lazily looks up the total time view and ignores the call if the layout lacks it.
	 */
	private void setTotalTime(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Also used by the blink timer's view, so the lookup here fills timeCurrentView for both.
	 */
	private void setCurrentTime(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Applies the same state handling as the STATE_CHANGED branch, but from the service's current
	 * state. It does not compare the service's item with trackIndex, and does nothing while
	 * unbound.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			// player state
			PlaybackState playerState = audioService.getPlaybackState();
			// buttons
			updateControlButtons(audioService.isPlaying());
			// track current status
			if (playerState == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
			} else if (playerState == PlaybackState.Paused) {
				startBlinking();
				updateStatusText(CacheStatus.PAUSED);
			} else if (playerState == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
			} else if (playerState == PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem playlistItem = playlist.get(trackIndex);
					if (playlistItem != null) {
						if (playlistItem.isRemote()) {
							if (audioCacheService == null
									|| !audioCacheService.isDownloaded(playlistItem.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

				}
			}
		}
	}

	/**
	 * The playlist screen's title is used as this screen's analytics title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21854_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Returning false means the base class does not apply a custom window colour here.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent screen classes come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		// Marks this as a detail screen for the base class.
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * finish runs before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu ids that onCreateContextMenu adds: 11 download and play, 12
	 * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Other ids
	 * go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// stream
			case 14 : {
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			}
			// play
			case 15 : {
				playTrack(playMode);
				getActivityTitleForAnalytics();
				break;
			}
			// download
			case 12 : {
				// When unbound, the download is requested through a DOWNLOAD intent to
				// AudioCacheService instead.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			// download and play
			case 11: {
				if (playlist != null) {
					// get title
					AudioItem currentItem = playlist.get(trackIndex);
					if (currentItem != null) {
						// download and play
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast21854.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentFile(), false, true, autoplayIntent);
						} else {
							intent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", true);
							intent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// cancel download
			case 13 : {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			// pause
			case 16 : {
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			}
			// stop
			case 17 : {
				if (isPlaylistActive()) {
					intent = new Intent("com.quarirex.quranmp3offline.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			// rewind
			case 18 : {
				if (isPlaylistActive()) {
					// Seeks the service to 0 and clears the cached position of the playlist's
					// current item. The bar is reset only when that item is the shown track.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							String fromUri = currentItem.uri;
							audioCacheService.setProgress(fromUri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			}
			// delete
			case 19 : {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					intent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Sets up the toolbar, inflates the controls stub, wires buttons and context menus, finds the
	 * podcast index and restores trackIndex. Playlist loading and service binding happen later in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// base
		super.onCreate(savedInstanceState);

		// get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// toolbar
		setToolbarTitle(R.string.Podcast21854_activity_title);

		// controls layout
		ViewStub musicView = (ViewStub) findViewById(R.id.music_controls);
		if (musicView != null) {
			musicView.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID lets the inflated layout keep its own root id.
			musicView.setInflatedId(View.NO_ID);
			// If inflation returns null, the stub is hidden so no empty space remains.
			View musicInflatedView = musicView.inflate();
			if (musicInflatedView == null) {
				musicView.setVisibility(View.GONE);
			}
		}

		// retrieve play button
		if (playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons and their container lets a long press on any of them open
			// the episode context menu.
			registerForContextMenu(playButton);
		}
		// retrieve pause button
		if (pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// retrieve buttons view
		if (buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// get podcast id
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.quarirex.quranmp3offline.Podcast21854");
		}

		// restore saved data
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			// load track if playlist is present, user is rotating or activity restored from memory
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// handle new playlist
		if (playlist != null) {
			// Without a restored index, the TRACK_INDEX extra picks the track and the manager's
			// current playlist is taken.
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int playlistItemIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast21854_PlaylistManager.getCurrentPlaylist();
					loadTrack(playlistItemIndex);
				}
			}
		}

		// load ads
		AdLoader.loadBanner(this,(LinearLayout) findViewById(R.id.contentAdLayout));

		// set stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// apply theme
		applyThemeColor(-1);
	}

	/**
	 * Without a cache service or a playlist, the menu has only its header. Remote items that are
	 * not yet downloaded get download, cancel, stream, pause and stop entries as their status
	 * allows. Other items get play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null) {
			return;
		}

		if (playlist == null) {
			return;
		}

		AudioItem currentItem = playlist.get(trackIndex);
		// Same remote and not-yet-downloaded test as in updateMenuItems.
		boolean isItemDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile());
		// file is not downloaded
		if (isItemDownloadable) {
			if (downloadEnabled) {
				// download and play
				if (isDownloadable(getCurrentFile())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
			}
			// downloading or waiting to download
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			CacheStatus cacheStatus = CacheStatus.NONE;
			AudioCacheService audioCacheService = this.audioCacheService;
			if (audioCacheService != null) {
				cacheStatus = audioCacheService.getStatus(getCurrentFile());
			}
			// The stream entry is offered only when the file is in none of these states.
			boolean downloaded =
				cacheStatus == CacheStatus.STREAMING ||
					cacheStatus == CacheStatus.DOWNLOADING ||
					cacheStatus == CacheStatus.DOWNLOADED ||
					cacheStatus == CacheStatus.PLAYING ||
					cacheStatus == CacheStatus.PAUSED;
			if (!downloaded) {
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}
			// if current track is being played by the service
			boolean trackPlaying = isCurrentTrackPlaying();
			if (trackPlaying) {
				if (audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else if (audioService == null) {
			boolean trackPlaying = isCurrentTrackPlaying();
			if (!trackPlaying || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			boolean trackPlaying = isCurrentTrackPlaying();
			if (!trackPlaying || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
			if (trackPlaying) {
				if (audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		// Uses the field, which is null after onStop until the bar is looked up again, and then
		// counts as position 0.
		int position = seekBar == null ? 0 : seekBar.getProgress();
		if (position > 0) {
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}

		// delete item is independent from playing state
		if (audioCacheService.isDownloaded(getCurrentFile())) {
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the menu and keeps references to the items that later updates show or hide. The
	 * share item is forced into the toolbar when sharing is on and removed when it is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// get references to items
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// share enabled
		if (shareEnabled) {
			// share item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this,(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The manager's playlist replaces the current one only when it is not null; only a TRACK_INDEX
	 * other than -1 loads a track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// update intent
		if (intent != null) {
			setIntent(intent);
			// get playlist
			Playlist currentPlaylist = Podcast21854_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			// get track index
			int playlistItemIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (playlistItemIndex != -1) {
				loadTrack(playlistItemIndex);
			}
		}
	}

	/**
	 * Handles share, preferences, rewind, stop, go to current track, download, cancel and delete;
	 * unknown ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.share: {

				// Builds title, then artist, title and date in parentheses, then the URI. With
				// artist "Host", title "Ep 1" and no date this gives "Ep 1 (Host, Ep 1) " followed
				// by the URI.
				String text = "";
				String subject = getTitle().toString();

				// current playlist item name
				if (playlist != null) {
					AudioItem currentItem = playlist.get(trackIndex);
					if (currentItem != null) {
						String itemText =  currentItem.title;
						boolean artistSet = currentItem.artist != null && currentItem.artist.length() > 0;
						boolean titleSet = currentItem.title != null && currentItem.title.length() > 0;
						boolean dateSet = currentItem.year != null && currentItem.year.length() > 0;
						if (artistSet || titleSet || dateSet) {
							itemText += " (";
							if (artistSet) {
								itemText += currentItem.artist;
								if (titleSet) {
									itemText += ", " + currentItem.title;
								}
								if (dateSet) {
									Date date = DateParser.parse(currentItem.year);
									if (date != null) {
										itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (titleSet) {
								itemText += currentItem.title;
								if (dateSet) {
									Date date = DateParser.parse(currentItem.year);
									if (date != null) {
										itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (dateSet) {
								Date date = DateParser.parse(currentItem.year);
								if (date != null) {
									itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemText += ")";
						}
						itemText += " ";
						itemText += currentItem.uri;
						text = itemText;
					}
					// With a playlist, subject always becomes text, which is empty if the item is
					// missing; only without a playlist does the window title remain.
					subject = text;
				}

				// intent
				intent = new Intent(Intent.ACTION_SEND);
				// mime type
				intent.setType("text/plain");
				// extra text
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
				startActivity(intent);
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.rewind: {
				// Same steps as context item 18: seek to 0, clear the cached position of the
				// current item, reset the bar only when that item is the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							String fromUri = currentItem.uri;
							audioCacheService.setProgress(fromUri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			}
			case R.id.stop: {
				// Stop is sent only when the service holds this playlist, so other playback is not
				// stopped.
				if (isPlaylistActive()) {
					// service intent
					intent = new Intent("com.quarirex.quranmp3offline.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					int playlistItemIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, which the toast reports.
					if (playlistItemIndex != -1) {
						loadTrack(playlist.getCurrentIndex());
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.download: {
				// Same dual path as context item 12: direct call when bound, otherwise a DOWNLOAD
				// intent with autoplay off.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					// cache service intent
					intent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					intent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs after each invalidate and sets every item's visibility from scratch. The cancel item
	 * here uses the queued-or-downloading test.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// visibility of go to current track menu item
		if (gotoCurrentTrackItem != null) {
			// Go to current track shows only when the service holds this playlist, its current
			// index is set and differs from the shown track.
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				int itemIndex = playlist.getCurrentIndex();
				boolean trackAvailable = isPlaylistActive && itemIndex != -1;
				boolean isDifferent = itemIndex != trackIndex;
				boolean visible = trackAvailable && isDifferent;
				gotoCurrentTrackItem.setVisible(visible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// items
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem currentItem = playlist.get(trackIndex);
			boolean isItemDownloadable = currentItem != null && currentItem.isRemote() &&  !audioCacheService.isDownloaded(fromUri);
			if (downloadItem != null) {
				downloadItem.setVisible(isItemDownloadable && isDownloadable(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isItemDownloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only trackIndex is saved; the playlist is fetched again from the manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// base method
		super.onSaveInstanceState(outState);
		// track id
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Restores the playlist and the shown track, reads the play mode, binds both services,
	 * registers the receivers and refreshes the seek bar. onStop undoes the binding and
	 * registration.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// check if playlist is assigned already(e.g. if activity is rotated)
		if (playlist == null) {
			// get playlist
			playlist = Podcast21854_PlaylistManager.getCurrentPlaylist();
		}
		// update ui if playlist exists
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int playlistItemIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (playlistItemIndex != -1) {
						loadTrack(playlistItemIndex);
					}
				}
			}
		}
		// get default play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// bind to audio service
		if (!audioServiceBound && !audioServiceBinding) {
			// Only binds, so the START action is not delivered as a start command; the service is
			// started later by startAndBindService.
			audioServiceBinding = true;
			// service intent
			Intent intent = new Intent("com.quarirex.quranmp3offline.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to audio cache service
		if (!audioCacheBound && !audioCacheBindRequested) {
			// The cache service is both started and bound, and BIND_IMPORTANT raises its priority
			// while bound.
			audioCacheBindRequested = true;
			// cache service intent
			Intent intent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// start service
			startService(intent);
			// bind
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound) {
			// Already bound: the cache selection and merge run again, as in the connection
			// callback.
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast21854_cache.dat");
			}
		}

		// register receiver listening to audio service events
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarirex.quranmp3offline.broadcast.STATE_CHANGED");
			filter.addAction("com.quarirex.quranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quarirex.quranmp3offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.quarirex.quranmp3offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.quarirex.quranmp3offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// register receiver listening to file download manager events
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarirex.quranmp3offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// register receiver
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR");
			filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// get updates for current player state if player is playing this playlist
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// save stuff
		AudioCacheService.requestSave(this, audioCacheService);

		// unbind from audio service
		if (audioServiceBound || audioServiceBinding) {
			// Unbinding also covers a bind that is still pending, since audioServiceBinding is set
			// before the connection arrives.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		// unbind from audio cache service
		if (audioCacheBound || audioCacheBindRequested) {
			// requestSave above received audioCacheService before it is cleared here.
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		// unregister music broadcast receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// unregister download broadcast receiver
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// unregister audio cache broadcast receiver
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// nullfy views
		statusView = null;
		// Views are looked up again after restart, since the cached fields are cleared here.
		seekBar = null;
	}

	/**
	 * A bgColor of -1 leaves the controls and header background as they are. textColor goes to
	 * applyThemeColor, where -1 means the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// background control
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		// apply theme
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		// The base class calls this for the layout that holds the stub inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}
}
