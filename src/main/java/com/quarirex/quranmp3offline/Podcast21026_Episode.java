/*
 * Shows one podcast episode from the playlist held by Podcast21026_PlaylistManager, and drives its
 * playback and offline caching through a bound AudioService and a bound AudioCacheService. onStart
 * loads the track from the saved index or the TRACK_INDEX extra, binds both services and registers
 * three local broadcast receivers; onStop undoes all of that. Play, pause, seek and download
 * actions go to the services either as direct calls or as action intents. The services' broadcasts
 * feed back into loadTrack, the seek bar, the status text and the menus. The playlist, trackIndex
 * and the two service references are shared state that nearly every method checks before it acts,
 * because either service may be unbound at any moment.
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

public class Podcast21026_Episode extends AndromoActivity {

	/**
	 * Set to -1 until onCreate resolves it through AppUtils.getActivityIndex; loadTrack later
	 * passes it to AppUtils.getActivityTitle.
	 */
	int sourceId = -1;

	/**
	 * Shared by every instance. When false, onPrepareOptionsMenu hides all download, cancel and
	 * delete items, and the context menu offers no download entries.
	 */
	private static boolean downloadsAllowed = true;

	/**
	 * Index into playlist of the episode on screen, or -1 while none is loaded. Only loadTrack
	 * sets it, and only after playlist.get(index) returns an item. onSaveInstanceState saves it
	 * under the "Track" key.
	 */
	private int trackIndex = -1;

	private boolean showShare = true;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Taken from Podcast21026_PlaylistManager. onServiceConnected may replace it with the
	 * AudioService's own instance, so that both sides share one current index and one playback
	 * state.
	 */
	private Playlist playlist;

	/**
	 * The mode used by Play from the button and from context item 15. onStart reloads it from
	 * PodcastPreferences each time the activity becomes visible.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status reset that follows a DELETED broadcast.
	 */
	private final Handler uiHandler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;
	private TextView statusTextView;

	private ProgressBar downloadProgress;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Flips on every blinkTimer tick, so the current-time view is alternately shown and hidden
	 * while playback is paused.
	 */
	private boolean blinkVisible;

	/**
	 * Colour used on the play/pause icons and the text views. It is overwritten only when a tint
	 * is resolved, either from the toolbar theme or from a swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * The *BindRequested flags are set as soon as bindService is called, before the connection
	 * callback arrives. This stops onStart and startAndBind from binding twice. onStop unbinds
	 * when either flag is set, then clears both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connect, reconciles this screen's playlist with the one the AudioService already holds,
	 * without interrupting a playlist the service is actively playing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder holds a reference that can come back empty. In that case audioBound stays
			// false and nothing else is done.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

			if (audioService == null) {

				return;
			}
			audioBound = true;

			syncSeekBar();

			// With a playlist of our own, the service's list wins only when it is the same list. A
			// different list that is preparing, playing or paused is left alone; any other state,
			// or an empty service list, is replaced by ours.
			if (playlist != null) {
				Playlist servicePL = audioService.getPlaylist();
				if (servicePL != null && servicePL.size() != 0) {
					if (playlist.isSameAs(servicePL)) {
						// Adopts the service's instance, so that getCurrentIndex and playbackState
						// read the live values.
						playlist = servicePL;
					} else if (servicePL.playbackState != PlaybackState.Preparing
							&& servicePL.playbackState != PlaybackState.Playing
							&& servicePL.playbackState != PlaybackState.Paused) {

						// Player type 2 is the same value this activity sends as PLAYER_TYPE and
						// checks for in STATE_CHANGED broadcasts.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so the go-to-current-track item reflects the newly
				// bound service.
				supportInvalidateOptionsMenu();

				// Restarts the pause blink when the service is paused on the shown track; a
				// STATE_CHANGED broadcast that arrived before binding would have been missed.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getPlaybackState() == PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null
							&& currentItem.matches(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {

				// Without a playlist (for example, reopened with no intent extra), the activity
				// takes over the service's playlist. It does so only if that list was started with
				// player type 2 and names this activity, either through detailActivity or as a
				// substring of the class name.
				Playlist servicePL = audioService.getPlaylist();
				if (servicePL != null && servicePL.size() > 0
						&& audioService.playerType == 2) {
					String activityClassName = Podcast21026_Episode.this.getClass().getName();
					if (activityClassName.equals(servicePL.detailActivity)
							|| activityClassName.contains(servicePL.name)) {
						playlist = servicePL;

						// Shows the track the service is currently on.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, selects the cache file and then refreshes the status, the saved position and the
	 * menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				// selectCache must come first; mergeAndDelete is then called for the
				// podcast-specific file. The LOADED receiver accepts either of these two file
				// names.
				cacheService.selectCache("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast21026_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.get(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);

						// When the audio service is on this playlist and index, the live position
						// from syncSeekBar is left in place instead of being overwritten with the
						// saved one.
						boolean isPlaying = false;
						if (audioService != null) {
							boolean sameList = playlist
									.isSameAs(audioService.getPlaylist());
							boolean sameIndex = audioService.currentIndex == trackIndex;
							isPlaying = sameList && sameIndex;
						}
						if (!isPlaying) {
							restoreProgress(item.uri);
						}
					}
					// The download, cancel and delete items depend on cacheService, which was null
					// until now.
					updateMenuVisibility();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each tick applies blinkVisible and then inverts it. startBlinking and stopBlinking control
	 * the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(() -> {
		if (timeCurrentView != null) {

			timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE
					: View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Polls the service once a second and mirrors its position on the seek bar and time label. It
	 * does this only while the service is on this playlist and on this track.
	 */
	private Runnable progressUpdater = () -> {
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean playing = audioService.isPlaying();
		boolean paused = audioService.isPaused();

		// When the service is neither playing nor paused, nothing is touched and the poll is not
		// rescheduled.
		if (playing || paused) {
		boolean isOurList = playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
		boolean isOurTrack = audioService.currentIndex == trackIndex;
		if (isOurList && isOurTrack) {
			int pos = audioService.getPosition();
			// Position 0 or below shows "0:00". A positive position is both the seek-bar value and
			// the formatted time, for example 65000 shows as the formatted form of 65000 ms.
			if (pos > 0) {
				seekBar.setProgress(pos);
				setCurrentTime(FormatUtils.formatTime(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
		if (playing) {
			// Inside the lambda, this is the activity, so the runnable posts itself again. The
			// chain ends at the first tick that finds the service not playing.
			seekBar.postDelayed(this.progressUpdater, 1000);
			}
		}
	};

	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21026_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons, resolves sourceId, reads the saved track
		// index, loads the ad banner and applies the theme tint. Binding and track loading are
		// left to onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21026_activity_title);

		// The stub is gone after inflation, so a second onCreate on the same view tree would find
		// null and skip this block.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated root keep the id defined in episode_controls.
			stub.setInflatedId(ViewStub.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the button container opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}

		// AppUtils.getActivityIndex is given the podcast's list activity class name, not this
		// episode class.
		if (sourceId == -1) {
			sourceId = AppUtils.getActivityIndex(this,
					"com.quarirex.quranmp3offline.Podcast21026");
		}

		// Restores trackIndex so that onStart can reload the same episode after recreation.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21026_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Volume keys then adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarTint read the colour from the toolbar theme.
		applyToolbarTint(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int colorValue, int textColor) {
		// A colorValue of -1 means no swatch colour; the controls and header keep their
		// backgrounds, but the text colour is still applied.
		if (colorValue != -1) {
			toolbarColor = colorValue;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(textColor);
	}

	/**
	 * A textColor of -1 reads the tint from the toolbar theme style. If the theme has no toolbar
	 * style, the previous tintColor (initially 0xDFFFFFFF) is kept.
	 */
	private void applyToolbarTint(int textColor) {
		if (textColor == -1) {
			int styleId = ThemeUtils.resolveThemeResource(this,
					R.attr.toolbar_theme);
			if (styleId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}
		ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) this
				.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}

		TextView statusText = (TextView) this
				.findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView timeTotal = (TextView) this
				.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}

		TextView trackText = (TextView) this
				.findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView subtitleText = (TextView) this
				.findViewById(R.id.date_text);
		if (subtitleText != null) {
			subtitleText.setTextColor(tintColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Keeps references to the four items whose visibility later changes with the service
		// state, in onPrepareOptionsMenu, updateMenuVisibility and updateGotoTrackItem.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With showShare set, Share is forced onto the toolbar with a share icon; otherwise it is
		// removed from the menu.
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu,
				true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go-to-current-track is shown only when the service is on this playlist but on a
		// different track than the one displayed.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist
						.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				// For example, if the playlist's current index is 3 and trackIndex is 1, the item
				// is shown; if both are 3, or the current index is -1, it is hidden.
				boolean showGoto = isPlaylistActive && currentIndex != -1
						&& currentIndex != trackIndex;
				gotoTrackItem.setVisible(showGoto);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Without a cache service or a playlist, cache state cannot be read, so all three cache
		// items are hidden.
		if (!downloadsAllowed || cacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String uri = getCurrentUri();
			AudioItem item = playlist.get(trackIndex);
			// Only remote items that are not yet downloaded are candidates for Download or Cancel.
			// Delete needs a remote item that is already downloaded.
			boolean isCacheable = item != null && item.isRemote()
				&& !cacheService.isDownloaded(uri);
			if (downloadItem != null) {
				boolean show = isCacheable && canDownload(uri);
				downloadItem.setVisible(show);
			}
			if (cancelDownloadItem != null) {
				boolean show = isCacheable && isQueuedOrDownloading(uri);
				cancelDownloadItem.setVisible(show);
			}
			if (deleteItem != null) {
				boolean show = item != null && item.isRemote()
					&& cacheService.isDownloaded(getCurrentUri());
				deleteItem.setVisible(show);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Each case returns true except Share, which breaks out of the switch to start its intent
		// after it.
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {

					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {

						Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					}
				} else {

					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				// Rewind resets the service to 0 only when it is on this playlist. The saved
				// position is cleared for the playlist's current item; the seek bar is cleared
				// only when the service is on the displayed track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(
								currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isServiceOnThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.download:
				// Without a bound cache service, the same download is requested by starting
				// AudioCacheService with a DOWNLOAD action and AUTOPLAY false.
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent(
						"com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.FROM_URI",
						getCurrentUri());
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.AUTOPLAY",
						false);
					startService(intent);
				}
				return true;
			case R.id.delete:
				// As with Download, an unbound cache service is reached through a DELETE action
				// intent that carries the track's URI.
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					intent = new Intent(
						"com.quarirex.quranmp3offline.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.FROM_URI",
						getCurrentUri());
					startService(intent);
				}
				return true;
			// Builds the share text as the title, then optional details in parentheses, then the
			// track URI. If there is no playlist, the activity title is shared instead.
			case R.id.share: {
				String shareText = "";
				String msg = getTitle().toString();

				if (playlist != null) {
					AudioItem nowItem = playlist.get(trackIndex);
					if (nowItem != null) {
						String title = nowItem.title;

						String author = nowItem.author;
						String series = nowItem.album;
						String pub = nowItem.year;

						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasSeries = series != null && series.length() > 0;
						boolean hasPub = pub != null && pub.length() > 0;

						// For example, author "A", series "S" and a parseable date give "title (A,
						// S, <date>)". With no author, series "S" gives "title (S, <date>)". A
						// publication string that DateParser cannot parse adds nothing.
						if (hasAuthor || hasSeries || hasPub) {
							String detailText = title + " (";
							if (hasAuthor) {
								detailText += author;
								if (hasSeries) {
									detailText += ", " + series;
								}
								if (hasPub) {
									Date date = DateParser.parse(pub);
									if (date != null) {
										detailText += ", "
											+ DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasSeries) {
								detailText += series;
								if (hasPub) {
									Date date = DateParser.parse(pub);
									if (date != null) {
										detailText += ", "
											+ DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasPub) {
								Date date = DateParser.parse(pub);
								if (date != null) {
									detailText += DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							detailText += ")";
							title = detailText;
						}
						shareText = title + " ";

						shareText += nowItem.uri;
					}
					msg = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The message is inserted into the listening_to string resource.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
					msg));
				}
				break;
			case R.id.stop:
				// Stop is sent as an intent to AudioService only when the service is on this
				// playlist.
				if (isPlaylistActive()) {
					intent = new Intent(
						"com.quarirex.quranmp3offline.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Only the share case breaks out of the switch, so this always starts the ACTION_SEND
		// intent.
		startActivity(intent);
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// The header is always set. Entries are added only when both the cache service and the
		// playlist are present; their ids 11 to 19 are dispatched in onContextItemSelected.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Returning here leaves a menu with a header and no entries.
		if (cacheService == null || playlist == null) {
			return;
		}
		AudioItem nowItem = playlist.get(trackIndex);
		// Local, non-remote and already-downloaded items get playback entries only. Remote items
		// that are not downloaded get download and stream entries first.
		if (nowItem == null || !nowItem.isRemote() || cacheService.isDownloaded(getCurrentUri())) {
			if (audioService != null) {

				// Play is offered unless this track is playing right now. If the service is not
				// bound, isServiceOnThisTrack is false, so Play is always added.
				if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			} else {

				if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			}
			// addMenuItem drops a duplicate id, so Pause and Stop never appear twice.
			if (isServiceOnThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu,
						16,
						R.string.audio_context_menu_pause);
			}
			if (isServiceOnThisTrack()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu,
						17,
						R.string.audio_context_menu_stop);
			}
		} else {

			// Download and Play (11) and Download (12) appear together, and only when the current
			// cache status still allows a new download.
			if (downloadsAllowed && canDownload(getCurrentUri())) {
				addMenuItem(menu,
						11,
						R.string.audio_context_menu_download_and_play);
				addMenuItem(menu,
						12,
						R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu,
						13,
						R.string.audio_context_menu_cancel_download);
			}
			// Stream (14) is hidden while the item is streaming, downloading, downloaded, playing
			// or paused. It is shown for any other status, including NONE.
			CacheStatus curStatus = getCacheStatus(getCurrentUri());
			boolean canStream = curStatus != CacheStatus.STREAMING
					&& curStatus != CacheStatus.DOWNLOADING
					&& curStatus != CacheStatus.DOWNLOADED
					&& curStatus != CacheStatus.PLAYING
					&& curStatus != CacheStatus.PAUSED;
			if (canStream) {
				addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
			}
			if (isServiceOnThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu,
						16,
						R.string.audio_context_menu_pause);
			}
			if (isServiceOnThisTrack()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu,
						17,
						R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered whenever the seek bar is past 0, even when the service is not on this
		// track.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu,
					18,
					R.string.audio_context_menu_rewind);
		}
		// cacheService is non-null here because the earlier return excluded null.
		if (cacheService.isDownloaded(getCurrentUri())) {
			addMenuItem(menu,
					19,
					R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an entry only if no item with that id exists, so the branches in onCreateContextMenu
	 * can add the same id without duplicating it.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId,
									int stringId) {
		if (menu.findItem(menuId) == null) {
			menu.add(Menu.NONE, menuId, Menu.NONE, stringId);
		}
	}

	/**
	 * The cases 15, 14 and a successful 11 break out of the switch; every other handled id returns
	 * true directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;

		switch (menuItem.getItemId()) {
			// Play uses the preferred mode; Stream (14) always forces PlayMode.STREAM.
			case 15:
				startPlayback(playMode);
				break;
			case 16:
				if (isServiceOnThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent(
						"com.quarirex.quranmp3offline.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
				}
				return true;
			case 18:
				// Same rewind steps as the options-menu Rewind.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(
								currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isServiceOnThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent(
						"com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.FROM_URI",
						getCurrentUri());
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.AUTOPLAY",
						false);
					startService(intent);
				}
				return true;
			// Download and Play creates a pending play intent so the episode starts once the
			// download completes. The intent is passed either to the bound service or through the
			// AUTOPLAY_INTENT extra.
			case 11: {
				AudioItem current = null;
				if (playlist != null) {
					current = playlist.get(trackIndex);
				}
				if (current != null) {
					// Each request gets a new code from RequestCodes.next, so pending intents for
					// different downloads are kept distinct.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast21026.pendingPlayIntent(
						this,
						playlist,
						trackIndex,
						current.title,
						requestCode);
					if (cacheService != null) {
						cacheService.download(getCurrentUri(), false, true,
							pendingIntent);
					} else {
						intent = new Intent(
							"com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(
							"com.quarirex.quranmp3offline.extra.FROM_URI",
							getCurrentUri());
						intent.putExtra(
							"com.quarirex.quranmp3offline.extra.AUTOPLAY",
							true);
						intent.putExtra(
							"com.quarirex.quranmp3offline.extra.AUTOPLAY_INTENT",
							pendingIntent);
						startService(intent);
					}
					// This break is reached only with a current item; with no item, the case falls
					// to the return true below.
					break;
				}
			}
			return true;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					intent = new Intent(
						"com.quarirex.quranmp3offline.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.FROM_URI",
						getCurrentUri());
					startService(intent);
				}
				return true;
			case 14:
				startPlayback(PlayMode.STREAM);
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Re-reads the seek bar from the layout, then fills it from the live service if the service is
	 * prepared on this track, or from the saved cache position otherwise. It then installs the
	 * drag listener and sets the play/pause buttons.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isOurList = playlist != null
					&& playlist.isSameAs(audioService.getPlaylist());
			boolean isOurTrack = audioService.currentIndex == trackIndex;

			// All three conditions must hold; otherwise a position from another track or playlist
			// would be shown here.
			if (audioService.isPrepared() && isOurList && isOurTrack) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				setTotalTime(total > 0 ? FormatUtils.formatTime(total) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the one-second progressUpdater chain only when the service is
					// actually playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not on this track: the position saved in the cache, if any, is shown, so the
				// next Play can resume from it through getSeekProgress.
				AudioItem currentItem = (playlist != null) ? playlist
						.get(trackIndex) : null;
				if (cacheService != null && currentItem != null) {
					int savedPos = cacheService.getProgress(currentItem.uri);
					if (savedPos > 0) {
						seekBar.setProgress(savedPos);
						setCurrentTime(FormatUtils.formatTime(savedPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags act. Programmatic setProgress calls arrive with fromTouch false and
			// are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromTouch) {
					if (fromTouch && audioService != null) {
						boolean moveIsOurList = playlist != null
								&& playlist
								.isSameAs(audioService.getPlaylist());
						boolean moveIsOurTrack = audioService.currentIndex == trackIndex;

						if (moveIsOurList && moveIsOurTrack) {
							// The service seeks only when it is on this track. The label and the
							// saved cache position follow the drag in either case, so a later Play
							// starts there.
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});

			// The pause button shows only while the service plays exactly this playlist and index.
			updatePlayPauseButtons(audioService.isPlaying() && isOurList
					&& audioService.currentIndex == trackIndex);
		}
	}

	/**
	 * Starts the shown track in one of three ways: local file or asset, remote from the cache or
	 * by streaming, or remote by download-then-play. Each way first records the seek-bar position
	 * as the start point.
	 */
	private void startPlayback(PlayMode startMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service's playlist is replaced before the PLAY intent, so TRACK_INDEX refers to this
		// activity's list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem currentItem = playlist.get(trackIndex);
		if (currentItem == null) {
			return;
		}

		// Local files and assets need no cache: PLAY is sent with the track index, player type 2
		// and SEEK_TO set to the seek-bar value, for example 45000 when the bar sits at 45000.
		if (currentItem.isFile() || currentItem.isAsset()) {
			Intent intent = new Intent(
				"com.quarirex.quranmp3offline.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra(
				"com.quarirex.quranmp3offline.extra.TRACK_INDEX",
				trackIndex);
			intent.putExtra(
				"com.quarirex.quranmp3offline.extra.PLAYER_TYPE",
				2);
			// The same start position is stored in the cache, so the saved progress matches where
			// playback begins.
			int seekProgress = getSeekProgress();
			intent.putExtra("com.quarirex.quranmp3offline.extra.SEEK_TO", seekProgress);
			if (cacheService != null) {
				cacheService.setProgress(currentItem.uri, seekProgress);
			}
			updateStatusText(CacheStatus.PLAYING);
			startAndBind(intent);
		} else if (!currentItem.isContent() && currentItem.isRemote()) {
			if (cacheService != null) {

				// A downloaded item is played with the same PLAY intent; the cache service decides
				// nothing further here.
				if (cacheService.isDownloaded(currentItem.uri)) {

					Intent intent = new Intent(
						"com.quarirex.quranmp3offline.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.TRACK_INDEX",
						trackIndex);
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.PLAYER_TYPE",
						2);
					int seekProgress = getSeekProgress();
					intent.putExtra("com.quarirex.quranmp3offline.extra.SEEK_TO",
						seekProgress);
					cacheService.setProgress(currentItem.uri,
						seekProgress);
					// STREAMING is shown only if the service is already on this URI and reports
					// streaming; otherwise PLAYING.
					CacheStatus status = audioService != null
						&& audioService.hasCurrentTrack() && isNowPlaying(audioService.getCurrentItem().uri)
						&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
					updateStatusText(status);
					startAndBind(intent);
				} else if (startMode == PlayMode.STREAM) {

					// In stream mode a track that is not downloaded is sent straight to the audio
					// service with the same PLAY intent.
					Intent intent = new Intent(
						"com.quarirex.quranmp3offline.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.TRACK_INDEX",
						trackIndex);
					intent.putExtra(
						"com.quarirex.quranmp3offline.extra.PLAYER_TYPE",
						2);
					int seekProgress = getSeekProgress();
					intent.putExtra("com.quarirex.quranmp3offline.extra.SEEK_TO",
						seekProgress);
					cacheService.setProgress(currentItem.uri,
						seekProgress);
					// The reverse of the downloaded case: PLAYING is shown only if the service is
					// already playing this URI from the cache, otherwise STREAMING.
					CacheStatus status = audioService != null
						&& audioService.hasCurrentTrack() && isNowPlaying(audioService.getCurrentItem().uri)
						&& audioService.isPlayingFromCache() ? CacheStatus.PLAYING
						: CacheStatus.STREAMING;
					updateStatusText(status);
					startAndBind(intent);
				} else if (canDownload(currentItem.uri)) {
					// Download mode: the position is saved and a download is started with
					// autoplay. It is skipped for an empty URI or when StorageUtils reports no
					// storage, and each of these shows a toast.
					String currentUri = currentItem.uri;

					if (currentUri != null && currentUri.length() > 0) {
						if (StorageUtils.isStorageAvailable()) {
							cacheService.setProgress(
								currentItem.uri,
								getSeekProgress());
							// The play intent has the cache service play the track once the download
							// completes.
							PendingIntent playIntent = Podcast21026.pendingPlayIntent(this, playlist, trackIndex,
								currentItem.title, RequestCodes.next());
							// A false return from download is reported as a toast that the
							// download could not start.
							if (!cacheService.download(currentUri, false, true, playIntent)) {
								Toast.makeText(
									this,
									R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
								this,
								R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				// Remote items cannot be played without a bound cache service.
				Toast.makeText(this,
					R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Pauses only when the service is on this playlist and index. The cache status is set to
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean isOurList = audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
		boolean isOurTrack = audioService != null
				&& audioService.currentIndex == trackIndex;

		if (isOurList && isOurTrack) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent(
				"com.quarirex.quranmp3offline.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when no seek bar exists, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * The service is started and then bound with the same intent. If already bound, the seek bar
	 * is resynchronised immediately instead of waiting for onServiceConnected.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			// onServiceConnected will call syncSeekBar once the binding completes.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * The view is looked up once and cached; setCurrentTime does the same for the current-time
	 * view.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) this
					.findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}

	}

	/**
	 * Exactly one of play and pause is visible. A click on the container goes to the listener
	 * matching the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (buttonsContainer == null) {
			buttonsContainer = this.findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			buttonsContainer
					.setOnClickListener(isPlaying ? pauseClickListener
							: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Play clicks use the preferred playMode, the same as context item 15.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reloads the playlist if needed, shows the saved or requested track, reads the play mode,
	 * binds both services, registers the receivers and syncs the seek bar. Anything bound or
	 * registered here is undone in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Kept when already set, so a playlist adopted from the service survives a stop/start
		// cycle.
		if (playlist == null) {
			playlist = Podcast21026_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A saved or previously loaded index takes priority over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding only, with a START action; the service is not started here, unlike the cache
		// service below.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent(
				"com.quarirex.quranmp3offline.audio.action.START", null,
				    	getApplicationContext(), AudioService.class);
			intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE",
				    	2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound. BIND_IMPORTANT raises its priority while it
		// is bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent(
				"com.quarirex.quranmp3offline.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
				| Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {

			// Already bound: the cache file selection and merge are repeated, in the same order as
			// in onServiceConnected.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast21026_cache.dat");
		}

		// Each receiver is created and registered only if it is null. onStop unregisters it and
		// sets it to null, so every start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
				"com.quarirex.quranmp3offline.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.quarirex.quranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter
					.addAction("com.quarirex.quranmp3offline.broadcast.POSITION_CHANGED");
			audioFilter
					.addAction("com.quarirex.quranmp3offline.broadcast.TRACK_CHANGED");
			audioFilter
					.addAction("com.quarirex.quranmp3offline.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter(
				"com.quarirex.quranmp3offline.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter
					.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.PROGRESS");
			downloadFilter
					.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.CANCELLED");
			downloadFilter
					.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
				"com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED");
			cacheFilter
					.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter
					.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter
					.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED");
			cacheFilter
					.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED");
			cacheFilter
					.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// The seek bar was set to null in onStop, so it is looked up again here.
		syncSeekBar();
	}

	/**
	 * Saves cache state, unbinds both services, unregisters all receivers and drops the cached
	 * seek bar and status views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Requests a save before the cacheService reference is cleared below.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinds whenever a bind was requested, even if the connection never arrived. Then every
		// flag and reference is cleared so onStart binds afresh.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These two views are looked up again on next use. The time and button views stay cached.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Re-targets an existing instance. The playlist is refreshed from the manager (the old one is
	 * kept if the manager has none), and the new TRACK_INDEX is loaded when it is given.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);

			Playlist updated = Podcast21026_PlaylistManager.getCurrentPlaylist();
			if (updated != null) {
				playlist = updated;
			}
			int incomingTrack = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (incomingTrack != -1) {
				loadTrack(incomingTrack);
			}
		}
	}

	/**
	 * Fills every text view for the item at index and restores its cache status, saved position
	 * and duration. It then refreshes the menus and playback controls. An index with no item
	 * leaves trackIndex and the screen unchanged.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem newItem = playlist.get(index);
		if (newItem == null) {
			return;
		}
		// Set before any helper runs, because getCurrentUri and isServiceOnThisTrack read it.
		this.trackIndex = index;

		String title = newItem.title;
		String description = newItem.description;

		String subDate = "";
		// An empty or missing year leaves subDate empty, which hides the date view below.
		if (newItem.year != null && newItem.year.length() > 0) {
			Date tPubDate = DateParser.parse(newItem.year);
			Date now = new Date();
			if (tPubDate != null) {
				// The relative date has one-minute resolution. A date that cannot
				// be parsed is shown as it is.
				subDate = DateUtils.getRelativeTimeSpanString(
					tPubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE
						| DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				subDate = newItem.year;
			}
		}
		TextView titleView = (TextView) this.findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		TextView trackNrView = (TextView) this
				.findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Displays a one-based position, for example index 0 in a 12-item playlist gives the
			// arguments 1 and 12 to x_of_y.
			final String trackStr = getString(R.string.x_of_y,
				trackIndex + 1,
				playlist.size());
			if (trackNrView != null) {
				trackNrView.setText(trackStr);
				trackNrView.setVisibility(View.VISIBLE);
			}
		} else if (trackNrView != null) {
			trackNrView.setVisibility(View.GONE);
		}
		TextView dateView = (TextView) this.findViewById(R.id.date_text);
		// The date view is hidden when the item has no date text at all.
		if (subDate == null || subDate.length() <= 0) {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		} else {
			if (dateView != null) {
				dateView.setText(subDate);
				dateView.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionView = (TextView) this
				.findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description shows the no_description string instead of an empty view.
			descriptionView
					.setText(description != null ? description
							: getString(R.string.no_description));
		}

		TextView heading = (TextView) findViewById(R.id.artist_heading);
		View headingLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);

		String artist = "";
		int artistLength = artist != null ? artist.length() : 0;
		if (artistLength > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (headingLine != null) {
				headingLine.setVisibility(View.VISIBLE);
			}

			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (headingLine != null) {
				headingLine.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		updateStatusFor(newItem.uri);
		// The download progress bar stays visible only while this track is still downloading.
		if (getCacheStatus(newItem.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Restores only a positive saved position; otherwise the seek bar keeps its current value.
		restoreProgress(newItem.uri);

		// Duration is multiplied by 1000 to milliseconds, for example 300 gives a maximum of
		// 300000. A duration of 0 or less leaves the total time and maximum as they were.
		if (newItem.duration > 0) {
			setTotalTime(FormatUtils.formatTime(newItem.duration * 1000));
			if (getSeekBar() != null) {
				seekBar.setMax(newItem.duration * 1000);
			}
		}
		// Both helpers call supportInvalidateOptionsMenu only when some visibility actually
		// changed.
		updateGotoTrackItem();
		updateMenuVisibility();
		refreshPlaybackState();
		getActivityTitleForAnalytics();
		String subTitle = "Podcast (" + AppUtils.getActivityTitle(this, sourceId)
			+ ")";
	}

	/**
	 * Applies the service's current state to the buttons, seek bar, blink and status text, the
	 * same way as a STATE_CHANGED broadcast. It does nothing while unbound, and it does not check
	 * which track the service is on.
	 */
	private void refreshPlaybackState() {
		if (audioService == null) {
			return;
		}
		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
		PlaybackState state = audioService.getPlaybackState();
		if (state == PlaybackState.Playing) {
			syncSeekBar();
			stopBlinking();
			CacheStatus cacheStatus = resolveStatus(getCurrentUri(),
				CacheStatus.PLAYING);
			updateStatusText(cacheStatus);
		} else if (state == PlaybackState.Paused) {
			startBlinking();
			updateStatusText(CacheStatus.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			CacheStatus cacheStatus = resolveStatus(getCurrentUri(),
				CacheStatus.STOPPED);
			updateStatusText(cacheStatus);
		} else if (state == PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.get(trackIndex);
				// Buffering is shown only for remote items that are not in the cache; local and
				// cached items are ready without it.
				if (item != null && item.isRemote()
						&& (cacheService == null || !cacheService.isDownloaded(item.uri))) {
					showStatus(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Prefers the cache's own status and falls back only on NONE. For example, a cached track that
	 * is playing shows the cache status, while an uncached local file shows PLAYING.
	 */
	private CacheStatus resolveStatus(String uri, CacheStatus fallback) {
		CacheStatus status = cacheService != null ? cacheService.getStatus(uri)
				: CacheStatus.NONE;
		if (status == CacheStatus.NONE) {
			return fallback;
		}
		return status;
	}

	/**
	 * True only when the service is bound, holds the same playlist and sits on the displayed
	 * index; most playback controls check this.
	 */
	private boolean isServiceOnThisTrack() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex;
	}

	/**
	 * Shown only when the service plays this playlist at a different index than the one on screen.
	 * The menu is invalidated only on a change.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem == null) {
			return;
		}
		boolean visible = gotoTrackItem.isVisible();
		boolean show = audioService != null && trackIndex != -1
				&& isPlaylistActive() && !isViewingCurrentTrack();
		if (visible != show) {
			gotoTrackItem.setVisible(show);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Recomputes the download, cancel and delete items from the cache and invalidates the menu
	 * once, and only if at least one item changed.
	 */
	private void updateMenuVisibility() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem currentItem = playlist.get(trackIndex);
			boolean isCacheable = currentItem != null && currentItem.isRemote()
					&& !cacheService.isDownloaded(currentUri);

			if (downloadItem != null) {
				boolean show = isCacheable && canDownload(currentUri);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Here Cancel follows DOWNLOADING only, while onPrepareOptionsMenu also shows it
				// for QUEUED.
				boolean show = isCacheable && isDownloading(currentUri);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean show = currentItem != null && currentItem.isRemote()
						&& cacheService.isDownloaded(getCurrentUri());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		// A single invalidation covers all changed items.
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Compares only the playlists, not the track index.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reads the playlist's own current index, which may come from the service when its instance
	 * was adopted.
	 */
	private boolean isViewingCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Returns "" with no playlist or no item at trackIndex; URI comparisons elsewhere skip empty
	 * strings, so "" never matches a broadcast.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.get(trackIndex);
			return item != null ? item.uri : "";
		}
		return "";
	}

	/**
	 * An empty or null URI is never treated as the shown track.
	 */
	private boolean isNowPlaying(String uri) {
		return uri != null && uri.length() > 0
				&& uri.equals(getCurrentUri());
	}

	/**
	 * False without a cache service, and false while the URI is queued, downloading, downloaded or
	 * playing. Any other status, including NONE, allows a download.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(uri);
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/**
	 * Used for the Cancel entries; both queued and active downloads can be cancelled.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(uri);
		return status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * NONE stands in for any status while the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(String uri) {
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		}
		return CacheStatus.NONE;
	}

	private void updateStatusFor(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			updateStatusText(status);
		}
	}

	private void showStatus(String statusText) {
		if (statusTextView == null) {
			statusTextView = (TextView) this
					.findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(statusText);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusTextView == null) {
			statusTextView = (TextView) this
					.findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (status == CacheStatus.STOPPED
					|| status == CacheStatus.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) this
					.findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position is applied, so a track with no saved progress keeps whatever
	 * the seek bar showed.
	 */
	private void restoreProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatTime(progress));
			}
		}
	}

	/**
	 * The label is reset even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Makes the current time blink while playback is paused
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Visibility is forced back on so the time is not left hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the audio service's state, position, track and error broadcasts, applying each only
	 * when it concerns the displayed track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarirex.quranmp3offline.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.STATE");
				int playerType = intent.getIntExtra(
					"com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 0);
				AudioItem playingItem = intent
					.getParcelableExtra("com.quarirex.quranmp3offline.extra.CURRENT_ITEM");

				// Acts only for player type 2, and only when the shown track is the playlist's
				// current item and the broadcast item matches it. Any other broadcast shows the
				// controls as stopped.
				if (playerType == 2
						&& playlist != null
						&& playingItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& playingItem.matches(playlist.getCurrentItem())) {

					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other string.
					PlaybackState state = PlaybackState.valueOf(stateName);
					boolean isPlaying = state == PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);

					if (state == PlaybackState.Playing) {
						syncSeekBar();
						stopBlinking();

						String currentUri = getCurrentUri();
						CacheStatus cacheStatus = resolveStatus(currentUri,
							CacheStatus.PLAYING);
						updateStatusText(cacheStatus);
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						updateStatusText(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();

						CacheStatus stoppedStatus = resolveStatus(getCurrentUri(),
							CacheStatus.STOPPED);
						updateStatusText(stoppedStatus);
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.get(trackIndex);
							if (item != null && item.isRemote()
									&& (cacheService == null || !cacheService
									.isDownloaded(item.uri))) {
								showStatus(getString(R.string.buffering));
							}
						}
					}

					// Go-to-current-track is rechecked only when playback starts.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {

					// Another track or player is active, so this screen shows play, zero progress
					// and no blink.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.quarirex.quranmp3offline.broadcast.POSITION_CHANGED"
					.equals(action)) {
				String fileName = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FILE");
				// Position updates are matched by the FILE URI. A match both moves the seek bar
				// and stores the position in the cache.
				if (isNowPlaying(fileName)) {
					int seekPosition = intent.getIntExtra(
						"com.quarirex.quranmp3offline.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileName, seekPosition);
					}
				}
			} else if ("com.quarirex.quranmp3offline.broadcast.TRACK_CHANGED"
					.equals(action)) {
				int playlistIndex = intent
						.getIntExtra(
								"com.quarirex.quranmp3offline.extra.TRACK_INDEX",
								-1);
				// Follows the service to its new track only when it differs from the one shown.
				if (playlistIndex != trackIndex) {
					loadTrack(playlistIndex);
				}
			} else if ("com.quarirex.quranmp3offline.broadcast.ERROR"
					.equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the cache service's broadcasts. Every per-track action is filtered to the URI of the
	 * displayed episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String cacheFileName = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");

				// Only the two cache files this activity selects and merges trigger a menu
				// refresh.
				if (cacheFileName != null
						&& (cacheFileName.equals("audio_cache.dat")
						|| cacheFileName.equals("Podcast21026_cache.dat"))) {
					updateMenuVisibility();
				}
			} else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				// A download starting for this track may need the Cancel item.
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					updateMenuVisibility();
				}
			} else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// Both DOWNLOADED and ALREADY_IN_CACHE finish the download UI for this track.
					hideDownloadProgress();
					updateMenuVisibility();
					updateStatusText(CacheStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// Store the service's position together with the DOWNLOADED status so
						// playback can resume there. Unless the service is on this track the
						// position is -1 and only the status is stored.
						int position = isServiceOnThisTrack() ? audioService
								.getPosition() : -1;
						if (position != -1) {
							cacheService.setProgressAndStatus(fromUri,
									position, CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri,
									CacheStatus.DOWNLOADED);
						}
					}

				}
			} else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED"
					.equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// The deleted notice stays for 4.5 seconds, then the status reverts to PLAYING
					// or PAUSED from the service, or to the cache's status, and the menus are
					// refreshed.
					showStatus(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						// The runnable reads the fields when it runs, so it uses whatever services
						// are bound at that moment.
						uiHandler.postDelayed(() -> {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									updateStatusText(CacheStatus.PLAYING);
								} else if (audioService.isPaused()) {
									updateStatusText(CacheStatus.PAUSED);
								} else if (cacheService != null) {
									updateStatusText(cacheService.getStatus(getCurrentUri()));
								}
							} else if (cacheService != null) {
								updateStatusText(cacheService.getStatus(getCurrentUri()));
							}
							updateMenuVisibility();
						}, 4500L);
					}
					Toast.makeText(
							Podcast21026_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				// A cancelled cache request shows CANCELLED and restores the Download item.
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuVisibility();
				}
			} else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String errorMsg = intent
							.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the error_message string;
					// otherwise the generic ERROR label is used.
					if (errorMsg != null && errorMsg.length() > 0) {
						showStatus(context.getString(R.string.error_message,
								errorMsg));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuVisibility();
				}
			} else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// STATUS_CHANGE carries the URI in the FILE extra, not in FROM_URI like the other
				// cache broadcasts.
				String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FILE");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String statusStr = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.STATUS");
					if (statusStr != null) {
						// The STATUS extra must name a CacheStatus constant; valueOf throws for
						// any other string.
						CacheStatus status = CacheStatus.valueOf(statusStr);
						updateStatusText(status);
						updateMenuVisibility();
					}
				}
			}
		}
	}

	/**
	 * Shows byte-level download progress, cancellation and errors from the file downloader for the
	 * displayed track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra(
						"com.quarirex.quranmp3offline.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
						"com.quarirex.quranmp3offline.extra.TOTAL_BYTES", 0);

					// With a known total, both the status text and the progress bar are updated.
					// With total 0, only the byte count so far is shown.
					if (totalBytes > 0) {

						String status = FormatUtils.formatProgress(context,
							progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(status);
						int progressKb = FormatUtils.toProgressUnits(progressBytes);
						int totalKb = FormatUtils.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) Podcast21026_Episode.this
									.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							// The bar stays visible until the progress units reach the total, for
							// example 512 of 1024 is visible and 1024 of 1024 is hidden.
							int visibility = progressKb < totalKb ? View.VISIBLE
									: View.GONE;
							downloadProgress.setVisibility(visibility);
						}
					} else {
						// With an unknown size, only the downloading_x_bytesize text is updated;
						// the progress bar is left as it was.
						String status = FormatUtils.formatSize(context,
							progressBytes,
							context.getString(R.string.downloading_x_bytesize));
						showStatus(status);
					}
					updateMenuVisibility();
				}
			} else if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// Clears the status and the progress bar and restores the Download item for
					// this track.
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuVisibility();
				}
			} else if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String errorMsg = intent
							.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						showStatus(context.getString(R.string.error_message,
								errorMsg));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuVisibility();
				}
			}
		}
	}
}
