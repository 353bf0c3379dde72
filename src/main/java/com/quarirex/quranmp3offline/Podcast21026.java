/*
 * Shows a podcast episode list, drives playback through a bound AudioService, and tracks offline
 * copies through a bound AudioCacheService. The playlist is built straight from resource arrays,
 * or, when Playlist.isExpandable says so, loaded or expanded by the Podcast21026_PlaylistManager
 * service, which answers with local broadcasts. Those broadcasts, along with audio, cache and
 * ringtone broadcasts, reach inner receivers that are registered in onStart and removed in onStop.
 * They replace the playlist, resync it with the service and redraw the RecyclerView. Per-row
 * context menus, the options menu and the transport buttons turn user actions into service
 * intents. Ringtone requests go through a two-step permission flow, and the scroll position and
 * playback state are persisted across restarts.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click, context menu and adapter listener, so PlaylistAdapter rows call
 * back into onItemClick and onCreateContextMenu with a playlist position.
 */
public class Podcast21026 extends AndromoActivity
    implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener,
    PlaylistAdapter.AdapterDataListener, PlaylistAdapter.AdapterSelectionListener {

  /**
   * Also used by savePlaybackState and restoreListPosition to read and set the first visible row.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Set in onCreate from Playlist.isExpandable and kept in the instance state. It decides whether
   * onRestart resyncs with the manager and whether onStop saves the playlist file.
   */
  private boolean playlistExpandable;
  private boolean configChanging;

  /**
   * The last text passed to setTrackTitle, kept even when no title view exists, so onCreate can
   * show it again after recreation.
   */
  private String statusText;

  /**
   * audioBound is true only between onServiceConnected and onServiceDisconnected or onStop.
   * audioBindRequested stops onStart and playTrackAt from binding twice, and onStop unbinds when
   * either flag is set.
   */
  private boolean audioBound;
  private boolean audioBindRequested;

  /**
   * Same pairing for the cache service: cacheStartRequested prevents a second start and bind, and
   * onStop unbinds when either flag is set.
   */
  private boolean cacheBound;
  private boolean cacheStartRequested;

  /**
   * autoPlayTrack holds the "AutoPlayTrack" extra from the launching intent, with -1 meaning none.
   * Whichever of onServiceConnected or refreshAdapter first has both a playlist and the service
   * consumes it and resets it to -1.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack;

  private AudioService audioService;
  /**
   * Binding completes asynchronously, so the playlist may arrive before or after the service. Both
   * this callback and refreshAdapter therefore check for the other half before acting.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service instance, which is read and cast here.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioBound = true;

      // Without a playlist nothing is shared yet. The PlaylistManagerReceiver later calls
      // syncWithService once the playlist has loaded.
      if (null != playlist && null != audioService) {
        Playlist audioPlaylist = audioService.getPlaylist();

        // An absent or empty service playlist takes ours. A service playlist that matches by
        // isSameAs replaces our instance, so both sides share one current index and playback
        // state. Any other playlist in the service is left playing untouched.
        if (null == audioPlaylist || 0 == audioPlaylist.size()) {
          audioService.setPlaylist(playlist);
          // Player type 2 matches the PLAYER_TYPE extra that this activity puts on its own play
          // intents.
          audioService.playerType = 2;
          audioService.setActive(true);
        } else if (playlist.isSameAs(audioPlaylist)) {
          playlist = audioPlaylist;    // Use the instance from the AudioService
          audioService.playerType = 2;
          audioService.setActive(true);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

          if (null != adapter) {
            adapter.setPlaylist(audioPlaylist);
          }
        }

        // Runs the cache sync again now that the audio service is known, so playing, streaming and
        // paused statuses can be reconciled too.
        startCacheSync();

        // An explicit track from the launch intent wins over the generic pending flag. Clearing
        // both stops refreshAdapter from playing the same request a second time.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // The "go to current track" menu item depends on the service, so the menu is rebuilt.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared here. audioService keeps its last reference until onDestroy.
      audioBound = false;
    }
  };

  /**
   * Holds the cache service that the adapter uses to draw download state, and that the context
   * menu and CacheSyncTask query.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // Makes "audio_cache.dat" the active cache, then folds this screen's own
      // "Podcast21026_cache.dat" into it and deletes that file. onStart repeats the pair when the
      // binding already exists.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Podcast21026_cache.dat");

      // Reactivates the audio service only when it is playing this screen's playlist.
      if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      // The adapter may not exist yet. In that case refreshAdapter passes audioCacheService when
      // it creates the adapter.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (null != adapter) {
        adapter.setCacheManager(audioCacheService);
      }

      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheManager = null;

      // The adapter is detached from the cache service so it stops reading cache state from a
      // disconnected service.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (null != adapter) {
        adapter.setCacheManager(null);
      }
    }
  };

  /**
   * Each receiver is created and registered in onStart only when its field is null, and
   * unregistered and nulled in onStop, so a start and stop cycle registers each receiver once.
   */
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Replaced whenever the manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED. It may be the
   * very instance held by the audio service.
   */
  private Playlist playlist;
  /**
   * Non-null only when the options menu kept the refresh item. While it is null, showRefreshAction
   * records the request in refreshInProgress instead.
   */
  private MenuItem refreshMenuItem;
  private AudioCacheService audioCacheService;
  private CacheManager cacheManager;
  /**
   * Holds the most recently started sync task. onStop cancels it.
   */
  private CacheSyncTask cacheRefreshTask;

  /**
   * True when a refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
   * applies it, and it is saved as "StartProgressWhenActionReady".
   */
  private boolean refreshInProgress;

  /**
   * Looked up lazily by setTrackTitle and reset to null after playTrackAt and in onStop, so the
   * next use finds the current view again.
   */
  private TextView trackTitleView;
  /**
   * Looked up lazily by setTimeCurrentText and toggled by the blink runnable.
   */
  private TextView timeCurrentView;
  private SeekBar seekBar;

  /**
   * Inflated once per dialog instance in onCreateDialog(2) and filled in onPrepareDialog(2).
   */
  private View trackInfoView;
  /**
   * The track info fields are the contents of dialog 2. They are saved in onSaveInstanceState so
   * the dialog can be shown again with the same text after recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Static, so it applies to every instance. When false, the context menu offers no download
   * entries for remote items.
   */
  private static boolean offlineDownloadsEnabled = true;
  /**
   * Decides whether the options menu keeps the refresh item. It is true for expandable playlists
   * and is saved in the instance state.
   */
  private boolean needRefreshAction;

  /**
   * Holds a pending ringtone request across the permission round trip. pendingPermissionGroup is
   * the ringtone kind (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex is the playlist
   * position.
   * -1 means nothing is pending.
   */
  private int pendingPermissionGroup;
  private int pendingTrackIndex;

  /**
   * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
   */
  private PlayMode playerMode;

  /**
   * A single reused Toast, so quick taps on repeat show one message that changes text instead of
   * stacked toasts.
   */
  private Toast toast;
  private int seekPosition;
  private int seekDuration;

  /**
   * The ringtone, notification and alarm flags gate context menu groups 1, 2 and 3. The
   * constructor sets all three to false.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  /**
   * shareEnabled gates the Share row action (group 4). shareVisible decides whether the toolbar
   * share item is pinned or removed.
   */
  private boolean shareEnabled;
  private boolean shareVisible;

  /**
   * The visibility that the blink runnable applies on its next tick.
   */
  private boolean blinkVisible;

  /**
   * Created in the constructor, so it posts to the thread that built the activity. Fetch callbacks
   * use it to move dialog changes onto that thread.
   */
  private final Handler handler;
  /**
   * Shared static checker used by isParentReachable.
   */
  private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
  private int displayRotation;

  /**
   * The item whose track info is being fetched. Group 6 sets it before showDialog(3),
   * onPrepareDialog(3) reads it, and it is parcelled under "GettingTrackInfo" so a fetch in
   * progress survives recreation.
   */
  AudioItem pendingTrack;
  /**
   * URI of the last live stream whose status query returned nothing. isNewBadHtml compares against
   * it so the same stream is not queried again. It is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * The track info fetch in progress, if any. It is cancelled when the progress dialog is
   * cancelled and in onDestroy.
   */
  TrackInfoTask fetchTask;
  /**
   * Scroll offset of the description ScrollView in dialog 2. It is captured in
   * onSaveInstanceState, applied in onPrepareDialog, and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Last toolbar background colour reported by onToolbarSwatchReady. The -1 value is ignored
   * there.
   */
  private int toolbarColor;
  /**
   * -1 until onCreate fills it from AppUtils.getThemeColor. It is passed to AppUtils.getAppTitle
   * for the share fallback text.
   */
  int themeId;

  private BlinkTimer blinkController;
  private Runnable progressUpdater;

  /**
   * Field defaults are set here. -1 marks "none" for the permission pair, displayRotation,
   * autoPlayTrack and themeId.
   */
  public Podcast21026() {
    themeId = -1;
    pendingPermissionGroup = -1;
    pendingTrackIndex = -1;
    playerMode = PlayMode.STREAM;
    toast = null;
    seekPosition = -536870913;
    seekDuration = -536870913;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareEnabled = true;
    shareVisible = true;
    blinkVisible = false;
    // The Handler is tied to the constructing thread's looper, which is why fetch callbacks post
    // through it.
    handler = new Handler();
    displayRotation = -1;
    autoPlayTrack = -1;

    // Toggles the visibility of the current time view
    blinkController = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (null != timeCurrentView) {
          // Applies the stored state and then flips it, so successive ticks alternate.
          // blinkVisible starts false, so the first tick hides the time view and the second shows
          // it.
          timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

    // This is used to update the track progress slider
    progressUpdater = new Runnable() {
      @Override
      public void run() {
        if (null != audioService && null != seekBar) {
          // Pulls the position straight from the service. The broadcast path in
          // AudioServiceReceiver pushes positions as well.
          int seekPos = audioService.getPosition();

          // A position of -1 is still passed to the seek bar, but the text shows "0:00" instead of
          // a formatted -1.
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setTimeCurrentText(FormatUtils.formatTime(seekPos));
          } else {
            seekBar.setProgress(seekPos);
            setTimeCurrentText("0:00");
          }

          // The runnable reschedules itself every 1000 ms only while playing. Once playback pauses
          // or stops the chain ends, and it must be posted again to restart.
          if (audioService.isPlaying()) {
            // Queue up another request to update the seekbar
            seekBar.postDelayed(progressUpdater,1000);
          }
        }
      }
    };
  }

  /**
   * PendingIntents that differ only in extras are treated as equal. With flags 0, reusing a
   * request code would hand back the older intent with its old extras. Callers therefore pass a
   * fresh code from RequestCodes.next.
   */
  static PendingIntent pendingPlayIntent(Context ctx, Playlist playlist, int position, String title, int requestCode) {
    Intent playIntent = buildPlayIntent(ctx, playlist, position, title);
    // Firing this PendingIntent starts AudioService with the PLAY action built by buildPlayIntent.
    return PendingIntent.getService(ctx, requestCode, playIntent, 0);
  }

  /**
   * Builds the AudioService PLAY intent: track index, player type 2, playlist id when a playlist
   * is given, the manager's action prefix, an optional title, and a nested PendingIntent that
   * starts the manager loading "Podcast21026_playlist.json".
   */
  static private Intent buildPlayIntent(Context ctx, Playlist playlist, int position, String title) {
    Intent playIntent = new Intent("com.quarirex.quranmp3offline.audio.action.PLAY", null, ctx, AudioService.class);
    playIntent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", position);
    playIntent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);

    if (null != playlist) {
      playIntent.putExtra("com.quarirex.quranmp3offline.extra.PLAYLIST_ID", playlist.id);
    }

    playIntent.putExtra("com.quarirex.quranmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Podcast21026_PlaylistManager.getActionPrefix());

    // A null or empty title is left out instead of being sent as an empty extra.
    if (null != title && !title.isEmpty()) {
      playIntent.putExtra("com.quarirex.quranmp3offline.extra.TITLE", title);
    }

    Intent loadIntent = Podcast21026_PlaylistManager.createLoadIntent(ctx, "Podcast21026_playlist.json");
    // Takes its own fresh code from RequestCodes.next, for the same reason given for the outer
    // intent.
    PendingIntent pendingIntent = PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0);
    playIntent.putExtra("com.quarirex.quranmp3offline.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
    return playIntent;
  }

  /**
   * Overridden with an empty body, so the superclass's leave-hint handling does not run for this
   * screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Builds the share text. Example: title "A", artist "B", album "C" and no date give "A (B, C) "
   * followed by the uri. With an empty title only the uri is used. A null item, or one with no
   * title and no uri, yields "". All other results are wrapped in R.string.listening_to.
   */
  private String describeTrack(AudioItem item) {
    String desc = "";

    if (null != item) {
      String title = item.title;

      if (null != title && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String date = item.year;
        boolean hasArtist = null != artist && artist.length() > 0;
        boolean hasAlbum = null != album && album.length() > 0;
        boolean hasDate = null != date && date.length() > 0;

        // Extra fields go in parentheses, comma-separated, in the order artist, album, date. A
        // title with none of them stays bare.
        if (hasArtist || hasAlbum || hasDate) {
          desc = title + " (";

          if (hasArtist) {
            desc += artist;

            if (hasAlbum) {
              desc += ", " + album;
            }

            if (hasDate) {
              // The year string is parsed by DateParser and shown as an abbreviated,
              // locale-formatted date. The same call appears in every branch that has a date.
              desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasAlbum) {
            desc += album;

            if (hasDate) {
              desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            desc += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          // title is reused to hold the decorated text, so the next step prefixes it to the URI
          // whether or not it was decorated.
          title = desc + ")";
        }

        desc = (title.length() > 0 ? title + " " : title) + item.uri;
      } else {
        String uri = item.uri;

        if (null != uri && uri.length() > 0) {
          desc = item.uri;
        }
      }
    }

    return desc.length() > 0 ? getString(R.string.listening_to, new Object[] {desc}) : desc;
  }

  /**
   * First stage of a ringtone request once WRITE_SETTINGS is granted. The pair is stored before
   * anything else so the rationale dialog and onRequestPermissionsResult can resume it.
   */
  private void saveToStorageOrAsk(int which, int id) {
    pendingPermissionGroup = which;
    pendingTrackIndex = id;

    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
      // Android returns true here only after an earlier denial, so an explanation is shown before
      // asking again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingPermissionGroup doubles as the permission request code, which selects the
                // ringtone type in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Podcast21026.this,
                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionGroup);
                break;
              // Any button other than OK, and the negative button, drops the pending request.
              default:
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionGroup = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // The ringtone kind is passed as the request code, so onRequestPermissionsResult knows
        // which type to set.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, which);
      }
    } else {
      // Permission is already held, so the type is applied immediately. A which value outside 1 to
      // 3 matches no case and only clears the pair.
      switch(which) {
        case 1:
          setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(id, RingtoneManager.TYPE_ALARM);
      }

      pendingPermissionGroup = -1;
      pendingTrackIndex = -1;
    }

  }

  /**
   * maxAge is passed to the manager as MAX_AGE_MILLISECS. onCreate and onRestart pass
   * DateUtils.DAY_IN_MILLIS, one day.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.action.LOAD", null, this, Podcast21026_PlaylistManager.class);
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.FILENAME", "Podcast21026_playlist.json");
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
    // PlaylistManagerReceiver fall back to expandPlaylistFromResources.
    startService(intent);
  }

  /**
   * Completion path for a live stream fetch. It drops the fetch state at once, then posts the
   * dialog swap (remove progress dialog 3, show info dialog 2) through the handler.
   */
  private void showTrackInfo(final AudioItem item, final PlaybackResult stats) {
    fetchTask = null;
    pendingTrack = null;
    if (null != handler) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog 2 fields for a live stream. Artist, album and year are always blanked on this
   * path, and the description comes from the item.
   */
  private void fillTrackInfo(AudioItem item, PlaybackResult stats) {
    // PlaybackResult.empty() is compared by identity, so only that shared instance counts as "no
    // stats".
    if (null != stats && stats != PlaybackResult.empty()) {
      String newLine = System.getProperty("line.separator");

      if (stats.getSongTitle().length() > 0) {
        // For item title "Radio" and song title "News", the title becomes "Radio", two line
        // separators, then "News".
        trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      // The block is five lines: an online or offline status (online for any nonzero status), the
      // current and unique listeners, the peak, the maximum and the bitrate.
      trackInfoShoutcast =
          getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
          newLine + getString(R.string.metadata_current_listeners, new Object[] {stats.currentListeners, stats.uniqueListeners}) +
          newLine + getString(R.string.metadata_peak_listeners, new Object[] {stats.peakListeners}) +
          newLine + getString(R.string.metadata_max_listeners, new Object[] {stats.maxListeners}) +
          newLine + getString(R.string.metadata_bitrate, new Object[] {stats.bitrate});
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to the running service and the local playlist and persists it, so all three
   * agree. An empty or null message gives no toast, which is how the options menu changes it
   * silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
    if (null != audioService) {
      audioService.setRepeatMode(repeatMode);
    }

    if (null != playlist) {
      playlist.repeatMode = repeatMode;
    }

    // Stored as the enum name under "REPEAT_MODE" in the shared
    // "com.quarirex.quranmp3offline.SoundBoardActivity" preferences file, not in this activity's
    // own preferences.
    SharedPreferences prefs = getSharedPreferences("com.quarirex.quranmp3offline.SoundBoardActivity", Context.MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();

      if (null != editor) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously on the calling thread.
        editor.commit();
      }
    }

    if (null != toastString && toastString.length() > 0) {
      if (null != toastString && toastString.length() > 0) {
        if (null == toast) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (null != toast) {
          toast.setText(toastString);
          toast.show();
        }
      }
    }

  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument. Back or
   * outside-touch dismissal goes to cancelListener, so every exit path is handled.
   */
  private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * False when no cache service is given or the name is null or empty. The path is resolved
   * by the service.
   */
  private boolean cacheFileExists(AudioCacheService audioCacheService, String fileName) {
    return null != audioCacheService && null != fileName && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * For example, with lastBadHtml equal to "u", isNewBadHtml("u") is false and isNewBadHtml("v")
   * is true. A null url is always false.
   */
  private boolean isNewBadHtml(String url) {
    return null != url && !url.equals(lastBadHtml);
  }

  /**
   * First stage of a ringtone request when WRITE_SETTINGS is not yet granted. OK opens the system
   * write settings screen for this package with request code 50, and onActivityResult picks up the
   * saved pair afterwards.
   */
  private void requestWriteSettingsPermission(int which, int id) {
    pendingPermissionGroup = which;
    pendingTrackIndex = id;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.quarirex.quranmp3offline"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingPermissionGroup = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionGroup = -1;
            pendingTrackIndex = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Carries the service's current track and state over to a newly loaded playlist
  private void syncWithService(Playlist newPlaylist) {
    if (null != this.audioService && null != newPlaylist) {
      Playlist servicePlaylist = this.audioService.getPlaylist();

      if (null != servicePlaylist) {
        // Playlist.validate() is called before any comparison between playlists.
        Playlist.validate();

        // When the service already holds a playlist equal to ours, no index remapping is needed
        // and only the playback state is copied. A service playing some unrelated list makes the
        // method return without touching the service.
        if (!servicePlaylist.isEqual(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's index is trusted only when it is set and still points at the service's
          // current item. Otherwise the current item is looked up in the new playlist, first by
          // item and then by URI.
          int serviceIndex = servicePlaylist.getCurrentIndex();
          if (-1 == serviceIndex || !AudioItem.areSame(servicePlaylist.get(serviceIndex), this.audioService.getCurrentItem())) {
            AudioItem serviceItem = this.audioService.getCurrentItem();
            if (null != serviceItem) {
              serviceIndex = newPlaylist.indexOf(serviceItem);
              if (-1 == serviceIndex) {
                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              serviceIndex = -1;
            }
          }

          // An unmatched (-1) or out-of-range index leaves the new playlist's own current index
          // alone.
          if (newPlaylist.isValidIndex(serviceIndex)) {
            newPlaylist.setCurrentIndex(serviceIndex);
          }
        }

        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      // Reached when the service had no playlist or a matching one. The service is switched to the
      // freshly loaded instance.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * AsyncTask instances run only once, so each call creates a new task.
   */
  private void startCacheSync() {
    this.cacheRefreshTask = new CacheSyncTask();

    if (null != this.cacheRefreshTask) {
      this.cacheRefreshTask.execute();
    }
  }

  /**
   * Does nothing when the layout has no R.id.time_current view.
   */
  private void setTimeCurrentText(String text) {
    if (null == this.timeCurrentView) {
      this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
    }

    if (null != this.timeCurrentView) {
      this.timeCurrentView.setText(text);
    }
  }

  /**
   * Code 50 is the write settings screen opened by requestWriteSettingsPermission. If the setting
   * is now granted and a request is pending, it moves on to the storage stage. Otherwise the
   * pending pair is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (-1 != pendingPermissionGroup && -1 != pendingTrackIndex) {
            saveToStorageOrAsk(pendingPermissionGroup, pendingTrackIndex);
          }
        } else {
          pendingPermissionGroup = -1;
          pendingTrackIndex = -1;
        }

        super.onActivityResult(requestCode, resultCode, data);
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the ringtone kind and pendingTrackIndex is the playlist position. A denial
    // does nothing, and every path clears the pending pair afterwards.
    switch(requestCode) {
      case 1:
        // Android delivers empty result arrays when the request is interrupted, so the length
        // check prevents an index error.
        if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionGroup = -1;
    pendingTrackIndex = -1;
  }

  /**
   * statusText is updated even when no title view exists, so the text survives in the instance
   * state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (null == trackTitleView) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (null != trackTitleView) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Sets the local current index first, so the list shows the selection even when no item or
   * service is available. The play intent is sent only when both the adapter item and the service
   * exist.
   */
  private void playTrackAt(final int index) {
    if (null != playlist) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;

    if (null != item && null != audioService) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", index);

      if (null != audioCacheService) {
        // Resumes from the playback progress saved in the cache service. A negative value means
        // nothing is saved, so no SEEK_TO extra is added.
        int cachePos = audioCacheService.getProgress(item.uri);

        if (cachePos >= 0) {
          playIntent.putExtra("com.quarirex.quranmp3offline.extra.SEEK_TO", cachePos);
        }
      }

      this.startService(playIntent);
      // Dropped so the next setTrackTitle looks the view up again.
      this.trackTitleView = null;

      // Binds with the same intent when no binding is active, so onServiceConnected will fire
      // again.
      if (!audioBound) {
        audioBindRequested = true;
        this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and, for the ringtone type only, the device has telephony. It then gives
   * the item, the asset folder and the type to SetRingtoneService. Each failed check shows its own
   * toast.
   */
  private void setAsRingtone(int index, int type) {
    if (isStorageMounted()) {
      if (null != this.playlist) {
        AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.get(index) : null;

        if (null != item) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {this.ringtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
            return;
          }

          // A device without a phone radio is refused only for the ringtone type. Notification
          // and alarm sounds are allowed.
          if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.quarirex.quranmp3offline.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.quarirex.quranmp3offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
          intent.putExtra("com.quarirex.quranmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {this.ringtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Only the three RingtoneManager types used by this class are accepted. Any other value throws.
   */
  private String ringtoneTypeLabel(int type) {
    String label;
    switch(type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        label = this.getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        label = this.getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = this.getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return label;
  }

  /**
   * These overrides supply fixed analytics labels and window or toolbar options to the superclass.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Podcast21026_activity_title);
  }

  /**
   * Returns "podcast_event", the lowercased "Podcast" with "_event" appended.
   */
  private static String analyticsEventName() {
    String payload = "Podcast";
    return payload.toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Publishes a metadata-only playlist as the manager's current playlist, then asks the manager to
   * expand it from the four resource arrays and save the result. The spinner is shown until
   * PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, hides it.
   */
  private void expandPlaylistFromResources() {
    Intent intent = new Intent("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast21026_PlaylistManager.class);
    Playlist.PlaylistExpander podcastPlaylist = new Playlist.PlaylistExpander(this);
    // Uses the same id as the resource-built playlist in onCreate.
    podcastPlaylist.id = "Podcast21026/podcast_playlist_8";
    podcastPlaylist.source = Playlist.PlaylistSource.MANUAL;
    podcastPlaylist.shuffleMode = this.getShuffleMode();
    podcastPlaylist.repeatMode = Playlist.RepeatMode.OFF;
    podcastPlaylist.detailActivity = "com.quarirex.quranmp3offline.Podcast21026_Episode";
    Podcast21026_PlaylistManager.setCurrentPlaylist(podcastPlaylist.build());
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21026_track_files);
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21026_track_titles);
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21026_track_descriptions);
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21026_track_types);
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.FILENAME", "Podcast21026_playlist.json");
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    this.showRefreshAction();
  }

  /**
   * Creates the adapter once and later only swaps its playlist and cache service, so the
   * RecyclerView keeps its adapter. It then restores the saved scroll row and handles any pending
   * autoplay.
   */
  private void refreshAdapter() {
    if (null == this.recyclerView) {
      return;
    }

    if (null == this.recyclerView.getAdapter()) {
      // The activity is passed three times because it is the click, context menu and adapter data
      // listener at once.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast21026));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

      if (null != adapter) {
        adapter.setPlaylist(this.playlist);

        if (null != this.audioCacheService) {
          adapter.setCacheManager(this.audioCacheService);
        }
      }
    }

    this.restoreListPosition();

    if (null != this.playlist && null != this.audioService) {
      if (this.autoPlayTrack >= 0) {
        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

        // && binds tighter than ||, so this plays when the service is preparing, or when it is
        // paused on a different playlist. A service paused on this same playlist is left alone.
        if (this.audioService.isPreparing() || this.audioService.isPaused() && !isSamePlaylist) {
          this.playTrackAt(this.autoPlayTrack);
        }

        // Cleared whether or not playback started, so an autoplay request is tried only once.
        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayPending) {
          return;
        }

        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

        if (this.audioService.isPreparing() || this.audioService.isPaused() && !isSamePlaylist) {
          this.playTrackAt(0);
        }
      }

      this.autoPlayPending = false;
    }

  }

  /**
   * Returns Playlist.ShuffleMode.SEQUENTIAL. That mode is written into both resource-built and
   * reloaded playlists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (null == shuffleMode) {
      if (null != this.playlist) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (null != this.audioService) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * getPreferences uses a file private to this activity. A missing "listIndex" scrolls to row 0.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (null != prefs) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (null != this.layoutManager) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
   * playback state name and current index. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState() {
    if (null != this.layoutManager) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (-1 == listIndex) {
        listIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (null != prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        if (null != editor) {
          editor.putInt("listIndex", listIndex);

          if (null != this.playlist) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * True only when the service's playlist matches ours by isSameAs. Prev and next use it to choose
   * between commanding the service and moving the local index.
   */
  private boolean isPlayingHere() {
    return null != this.audioService && null != this.playlist && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Below Android 6.0 (API 23) this permission is granted at install time, so the check is
   * skipped.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A null manager counts as having telephony.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    // "phone" is the telephony service name. A device reporting PHONE_TYPE_NONE cannot take calls.
    TelephonyManager telMgr = (TelephonyManager)this.getSystemService("phone");
    if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = false;
    }

    return hasTelephony;
  }

  private static boolean isStorageMounted() {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Handles the transport buttons. Play, pause and stop need the bound service. Prev and next
   * either command the service or move the local index and redraw. Repeat cycles through its
   * modes.
   */
  @Override
  public void onClick(View v) {
    if (null != v) {
      Intent intent;
      if (v.getId() == R.id.play) {
        if (null != this.audioService) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 2;
          intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Plays the playlist's current index, or 0 when there is no playlist.
          intent.putExtra("com.quarirex.quranmp3offline.extra.TRACK_INDEX", null != this.playlist ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
          this.startService(intent);
          analyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if (v.getId() == R.id.pause) {
        if (null != this.audioService) {
          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if (v.getId() == R.id.stop) {
        if (null != this.audioService) {
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if (v.getId() == R.id.prev) {
        if (this.isPlayingHere()) {
          intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        } else if (null != this.playlist) {
          // Not playing here, so only the highlighted row moves and no audio starts.
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (v.getId() == R.id.next) {
        if (this.isPlayingHere()) {
          intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        } else if (null != this.playlist) {
          this.playlist.next(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (v.getId() == R.id.indicator_shuffle) {
        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
          this.getString(R.string.audio_shuffle_is_on);
        } else {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
          this.getString(R.string.audio_shuffle_is_off);
        }
      } else if (v.getId() == R.id.indicator_repeat) {
        // A missing playlist counts as OFF, so a tap moves to ONE_TRACK. Taps cycle OFF,
        // ONE_TRACK, ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeatMode = null != this.playlist ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch(repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }

  }

  /**
   * Opens the episode detail screen for the row. Only the index goes in the intent, so the
   * playlist is handed over through the manager's static current playlist. CLEAR_TOP reuses an
   * existing detail screen in the task, and the launch goes through
   * AdLoader.startWithInterstitial.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    Intent intent = new Intent(this, Podcast21026_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast21026_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdLoader.startWithInterstitial(this, new IntentStarter(this, intent));
  }

  /**
   * The group id selects the action and matches the groups used in onCreateContextMenu. The item
   * id is the playlist position. An item id of -1 goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (-1 != itemId) {
      switch(item.getGroupId()) {
        case 1:
          if (this.ringtoneAllowed) {
            // Each ringtone type first needs WRITE_SETTINGS and then storage. The permission flows
            // resume from the saved pendingPermissionGroup and pendingTrackIndex.
            if (this.canWriteSettings()) {
              this.saveToStorageOrAsk(1, itemId);
            } else {
              this.requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        case 2:
          if (this.notificationAllowed) {
            if (this.canWriteSettings()) {
              this.saveToStorageOrAsk(2, itemId);
            } else {
              this.requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        case 3:
          if (this.alarmAllowed) {
            if (this.canWriteSettings()) {
              this.saveToStorageOrAsk(3, itemId);
            } else {
              this.requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        case 4:
          if (this.shareEnabled) {
            Intent sendIntent = null;
            if (null != this.playlist) {
              // The row position is used directly as the playlist index.
              AudioItem shareItem = this.playlist.get(itemId);

              if (null != shareItem) {
                String selected = this.describeTrack(shareItem);

                // A fallback naming the app is used when the description is empty.
                if (0 == selected.length()) {
                  // For example, when describeTrack returns "", the shared text becomes
                  // listening_to filled with the app title.
                  selected = this.getString(R.string.listening_to, new Object[] {AppUtils.getAppTitle(this, this.themeId)});
                }

                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", selected);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (null != sendIntent) {
              this.startActivity(sendIntent);
            }
          }
          break;
        case 11:
          if (null != this.playlist) {
            AudioItem downloadItem = this.playlist.get(itemId);

            if (null != downloadItem && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
              // Each download gets a fresh request code, so its play PendingIntent keeps its own
              // track index and title extras.
              int requestCode = RequestCodes.next();
              PendingIntent playPendingIntent = pendingPlayIntent(this, this.playlist, itemId, downloadItem.title, requestCode);

              if (null != playPendingIntent) {
                if (null != this.audioCacheService) {
                  // With a bound cache service the call is direct. Otherwise the same request goes
                  // to a started service as a DOWNLOAD intent with autoplay and the play
                  // PendingIntent.
                  this.audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
                } else {
                  Intent downloadIntent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", downloadItem.uri);
                  downloadIntent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                  this.startService(downloadIntent);
                }

                analyticsEventName();
                this.getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          if (null != this.playlist) {
            AudioItem downloadItem = this.playlist.get(itemId);

            if (null != downloadItem && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
              if (null != this.audioCacheService) {
                // Download without autoplay. It follows the same direct call or started service
                // split as group 11.
                this.audioCacheService.download(downloadItem.uri, false);
              } else {
                Intent downloadIntent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", downloadItem.uri);
                downloadIntent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs the bound service. There is no intent fallback for it.
          if (null != this.playlist && null != this.audioCacheService) {
            AudioItem cancelDownloadItem = this.playlist.get(itemId);

            if (null != cancelDownloadItem) {
              this.audioCacheService.cancelDownload(cancelDownloadItem.uri);
            }
          }
          break;
        // Stream (14) and Play (15) both go through playTrackAt, which resumes from the cached
        // progress when any is saved.
        case 14:
        case 15:
          playTrackAt(itemId);
          analyticsEventName();
          this.getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop act only when the row is the service's current track on this playlist.
          // Otherwise the selection is consumed silently.
          if (null != this.audioService && null != this.playlist && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
          }
          break;
        case 17:
          if (null != this.audioService && null != this.playlist && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
          }
          break;
        case 18:
          if (null != this.audioService && null != this.playlist) {
            boolean progressReset = false;

            // For the current track both the player position and the stored progress are reset.
            // For any other row only the stored progress is cleared, and only when the cache
            // service is bound.
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.playerType = 2;
              this.audioService.setActive(true);
              this.audioService.seekTo(0);

              if (null != this.audioCacheService) {
                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
              }

              progressReset = true;
            } else if (null != this.audioCacheService) {
              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
              progressReset = true;
            }

            if (progressReset) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (null != adapter) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (null != this.playlist) {
            AudioItem deleteItem = this.playlist.get(itemId);

            if (null != deleteItem) {
              if (null != this.audioCacheService) {
                this.audioCacheService.deleteCache(deleteItem.uri);
              } else {
                Intent deleteCacheIntent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteCacheIntent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", deleteItem.uri);
                this.startService(deleteCacheIntent);
              }
            }
          }
          break;
        case 6:
          if (null != this.playlist) {
            AudioItem infoItem = this.playlist.get(itemId);

            if (null != infoItem) {
              // The item is stored before showDialog(3), because onPrepareDialog(3) starts the
              // fetch from pendingTrack.
              this.pendingTrack = infoItem;
              this.showDialog(3);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }

      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (null != this.playlist && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.get(position);

      if (null != item) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (null != this.audioCacheService) {
        // isCurrentIndex can only be true when audioService is non-null, which is why later calls
        // through it need no further null check.
        boolean isSamePlaylist = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist());
        boolean isCurrentIndex = isSamePlaylist && this.playlist.isCurrentIndex(position);
        CacheItem.CacheStatus status;
        boolean canDownload;

        // This branch covers rows with nothing to download: a null item, a non-remote or local
        // item, or one already downloaded. It offers play, pause, stop, rewind and delete.
        if (item == null || !item.isRemote() || item.isLocal() || this.audioCacheService.isDownloaded(item.uri)) {
          AudioService.PlaybackState playbackState = this.playlist.playbackState;

          // Play is hidden only while this exact row is the one playing.
          if (!isCurrentIndex || playbackState != AudioService.PlaybackState.Playing) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }

          if (isCurrentIndex) {
            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }

            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }

            if (null != this.audioService && this.audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (this.audioCacheService.getProgress(item.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }

          if (null != item && this.audioCacheService.isDownloaded(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        } else {
          if (offlineDownloadsEnabled) {
            status = this.audioCacheService.getStatus(item.uri);
            // Download is offered unless the item is queued, downloading, downloaded or playing.
            // "Download and play" is additionally hidden while the item is streaming.
            canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
            if (canDownload) {
              if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }

              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }

          status = this.audioCacheService.getStatus(item.uri);
          if (status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }

          status = this.audioCacheService.getStatus(item.uri);
          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }

          if (isCurrentIndex && this.audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }

          if (isCurrentIndex && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (null != this.audioService && this.audioService.getPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (this.audioCacheService.getProgress(item.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
      }

      // Share is added whether or not the cache service is bound.
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * Sets up the list, restores dialog and refresh state from the bundle, reads the autoplay extra,
   * and then either builds the playlist at once or waits for the manager's broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Podcast21026_activity_title);
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1) {
      this.themeId = AppUtils.getThemeColor(this);
    }

    boolean needTrackInfo = false;
    if (null != savedInstanceState) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A track info fetch in progress or an open info dialog both count as needing track info,
      // which changes the max age passed to loadPlaylist.
      needTrackInfo = null != this.pendingTrack || this.showingTrackInfo;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (null != this.statusText) {
        this.setTrackTitle(this.statusText);
      }

      this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (null != intent) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;

    // If the manager is idle, an expandable playlist is loaded asynchronously, while a plain one
    // is built synchronously from the resource arrays and shown at once.
    if (!Podcast21026_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable =
          Playlist.isExpandable(this, R.array.Podcast21026_track_types, R.array.Podcast21026_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // A max age of one day is passed normally, and 0 when track info is being restored.
        this.loadPlaylist(!this.showingTrackInfo && !needTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander podcastPlaylist = new Playlist.PlaylistExpander(this);
        podcastPlaylist.id = "Podcast21026/podcast_playlist_8";
        Playlist.PlaylistExpander resourcePlaylist = podcastPlaylist.fromResources(this, R.array.Podcast21026_track_files, R.array.Podcast21026_track_titles, R.array.Podcast21026_track_descriptions, R.array.Podcast21026_track_types);
        resourcePlaylist.source = Playlist.PlaylistSource.MANUAL;
        resourcePlaylist.shuffleMode = this.getShuffleMode();
        resourcePlaylist.repeatMode = Playlist.RepeatMode.OFF;
        resourcePlaylist.detailActivity = "com.quarirex.quranmp3offline.Podcast21026_Episode";
        this.playlist = resourcePlaylist.build();
        this.refreshAdapter();
      }
    } else {
      // The manager is busy and its result arrives through the receiver registered in onStart.
      // Expandability is recomputed only on a fresh start, because a restored bundle already
      // carries it.
      if (null == savedInstanceState) {
        this.playlistExpandable =
            Playlist.isExpandable(this, R.array.Podcast21026_track_types, R.array.Podcast21026_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      // Shows the spinner, or records it for later, while an expansion is running.
      if (Podcast21026_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    // The volume keys control media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    // "window" is the window service name. The current rotation is stored in displayRotation.
    Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if (null != display) {
      this.displayRotation = display.getRotation();
    }

  }

  /**
   * Inflates the audio_main layout for this screen.
   */
  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * A background colour of -1 is ignored, so toolbarColor keeps its previous value.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
    }
  }

  /**
   * Loads the banner again into the same container when the superclass signals a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  /**
   * The playlist travels through the manager's static current playlist, and the intent carries
   * only the file name. The manager replies with PLAYLIST_SAVED, which the receiver ignores.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.action.SAVE", null, this, Podcast21026_PlaylistManager.class);
    intent.putExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.FILENAME", "Podcast21026_playlist.json");
    Podcast21026_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Pins share as an action icon or removes it. It keeps the refresh item only when
   * needRefreshAction is set, and applies any spinner request made before the item existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (null != shareItem) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (null != shareItem) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshInProgress) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to the superclass overload that takes the inflater, passing true.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;
    switch(item.getItemId()) {
      // Opens the detail screen for the service's current track when it belongs to this playlist.
      // Otherwise a no_current_track toast is shown. Either way the item counts as handled.
      case R.id.goto_current_track:
        if (this.playlist != null && this.audioService != null) {
          boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          int index = this.playlist.getCurrentIndex();
          if (isSamePlaylist && index != -1) {
            intent = new Intent(this, Podcast21026_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast21026_PlaylistManager.setCurrentPlaylist(this.playlist);
            this.startActivity(intent);
            handled = true;
            break;
          }
        }

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        this.startActivity(intent);
        handled = true;
        break;
      case R.id.share:
        handled = true;
        String content = "";

        // Share text priority: the service's now-playing title plus the current item's URI, then
        // describeTrack of the playlist's current item, then the app title fallback. For example,
        // title "T" and URI "u" give listening_to("T") + " u".
        if (null != this.audioService && this.audioService.hasCurrentTrack()) {
          String name = this.audioService.getNowPlayingTitle();
          // A now-playing title equal to the no_track placeholder is treated as no title.
          if (null != name && name.length() > 0 && !name.equals(this.getString(R.string.no_track))) {
            content = this.getString(R.string.listening_to, new Object[] {name});
          }

          AudioItem shareItem = this.audioService.getCurrentItem();
          if (null != shareItem) {
            if (content.length() > 0) {
              content = content + " ";
            }

            content = content + shareItem.uri;
          }
        } else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
          content = this.describeTrack(this.playlist.getCurrentItem());
        }

        if (0 == content.length()) {
          content = this.getString(R.string.listening_to, new Object[] {AppUtils.getAppTitle(this, this.themeId)});
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", content);
        this.startActivity(shareIntent);
        break;
      case R.id.refresh:
        // The list position and state are saved before the playlist is rebuilt, so the scroll row
        // can be restored afterwards.
        this.savePlaybackState();
        this.expandPlaylistFromResources();
        analyticsEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      // Repeat changes from the options menu pass a null message, so no toast is shown. They count
      // as handled only when a playlist exists.
      case R.id.repeat_mode_all:
        if (null != this.playlist) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (null != this.playlist) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (null != this.playlist) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.stop:
        if (null != this.audioService) {
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }

    // Unhandled items fall through to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * "Go to current track" is visible only when the service plays this playlist and a current index
   * is set, the same test onOptionsItemSelected uses.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    boolean visible;
    if (null != gotoItem) {
      visible = false;

      if (null != this.playlist && null != this.audioService) {
        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int index = this.playlist.getCurrentIndex();
        if (isSamePlaylist && index != -1) {
          visible = true;
        }
      }

      gotoItem.setVisible(visible);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
   * fetched. OK and cancel on dialog 2 both clear showingTrackInfo, so it is not reopened after
   * recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog pd;
    switch(id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_information).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Podcast21026.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Podcast21026.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        pd = new ProgressDialog(this);
        pd.setMessage(this.getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3) builds a new
        // dialog and starts a new fetch.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (null != Podcast21026.this.fetchTask) {
              Podcast21026.this.fetchTask.cancel(true);
              Podcast21026.this.fetchTask = null;
              Podcast21026.this.pendingTrack = null;
              Podcast21026.this.removeDialog(3);
            }

          }
        });
        return pd;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView label;
    View lineView;
    TextView textView;
    // Each optional section has a heading, a divider and text, all shown or removed
    // together, depending on whether its field has text.
    if (id == 2) {
      // The info is filled only while showingTrackInfo is set and the view has been inflated.
      if (this.showingTrackInfo && null != this.trackInfoView) {
        label = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (null != label) {
          // An empty or null title shows the track_has_no_title string instead.
          label.setText(null != this.trackInfoTitle && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        View header = this.trackInfoView.findViewById(R.id.artist_heading);
        lineView = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (null != this.trackInfoArtist && this.trackInfoArtist.length() > 0) {
          if (null != header) {
            header.setVisibility(View.VISIBLE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (null != textView) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != header) {
            header.setVisibility(View.GONE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.GONE);
          }

          if (null != textView) {
            textView.setVisibility(View.GONE);
          }
        }

        header = this.trackInfoView.findViewById(R.id.album_heading);
        lineView = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (null != this.trackInfoAlbum && this.trackInfoAlbum.length() > 0) {
          if (null != header) {
            header.setVisibility(View.VISIBLE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (null != textView) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != header) {
            header.setVisibility(View.GONE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.GONE);
          }

          if (null != textView) {
            textView.setVisibility(View.GONE);
          }
        }

        header = this.trackInfoView.findViewById(R.id.year_heading);
        lineView = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (null != this.trackInfoYear && this.trackInfoYear.length() > 0) {
          if (null != header) {
            header.setVisibility(View.VISIBLE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (null != textView) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != header) {
            header.setVisibility(View.GONE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.GONE);
          }

          if (null != textView) {
            textView.setVisibility(View.GONE);
          }
        }

        header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (null != this.trackInfoShoutcast && this.trackInfoShoutcast.length() > 0) {
          if (null != header) {
            header.setVisibility(View.VISIBLE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (null != textView) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != header) {
            header.setVisibility(View.GONE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.GONE);
          }

          if (null != textView) {
            textView.setVisibility(View.GONE);
          }
        }

        header = this.trackInfoView.findViewById(R.id.description_heading);
        lineView = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (null != this.trackInfoDescription && this.trackInfoDescription.length() > 0) {
          if (null != header) {
            header.setVisibility(View.VISIBLE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (null != textView) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Posted so the scroll is applied after the ScrollView has laid out the new text,
            // using the saved offset.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Podcast21026.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (null != header) {
            header.setVisibility(View.GONE);
          }

          if (null != lineView) {
            lineView.setVisibility(View.GONE);
          }

          if (null != textView) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Prepares dialog 3 by starting a fetch. Live streams get a status query unless they are the
      // last known bad URI. Other items have tags read from the app's assets or from their remote
      // URI.
      if (null != this.pendingTrack) {
        final AudioItem item = this.pendingTrack;
        if (item.type.isLiveStream()) {
          if (this.isNewBadHtml(item.uri)) {
            this.pendingTrack = item;
            TrackInfoTask.Listener fetchCallback = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(PlaybackResult result) {
                // A stream whose status page gives nothing is not queried again.
                if (null == result || result == PlaybackResult.empty()) {
                  lastBadHtml = item.uri;
                }

                showTrackInfo(item, result);
              }
            };
            ShoutcastTask shoutcastTask = new ShoutcastTask(fetchCallback);
            this.fetchTask = shoutcastTask;
            // The stream's URI is the only argument to the status query task.
            shoutcastTask.execute(new String[] {item.uri});
          } else {
            // A stream already known to return nothing is shown at once with empty stats, without
            // a network query.
            this.showTrackInfo(item, PlaybackResult.empty());
          }
        } else {
          this.pendingTrack = item;
          TrackInfoCallback fetchCallback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // Dialog 3 gives way to dialog 2 with the tags, or empty tags where none were read.
              fetchTask = null;
              pendingTrack = null;
              removeDialog(3);
              trackInfoTitle = item.title;
              trackInfoArtist = null != info ? info.artist : "";
              trackInfoAlbum = null != info ? info.album : "";
              trackInfoYear = null != info ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          // Asset paths are prefixed with the playlist's asset folder when it is set. For example,
          // folder "audio" and URI "a.mp3" open "audio/a.mp3".
          if (item.isAsset()) {
            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(fetchCallback);
            this.fetchTask = assetTrackInfoTask;

            try {
              String file = item.uri;
              String folder = this.playlist.assetFolder;
              if (null != folder && !"".equals(folder)) {
                file = folder + "/" + file;
              }

              // openFd throws an IOException when the asset cannot be opened, which leads to the
              // error handler below.
              assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(file)});
            } catch (IOException e) {
              e.printStackTrace();
              this.fetchTask = null;
              this.pendingTrack = null;
              if (null != this.handler) {
                // The fetch state is cleared first, then TrackInfoErrorHandler is posted with the
                // item.
                this.handler.post(new TrackInfoErrorHandler(this, item));
              }
            }
          } else {
            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(fetchCallback);
            this.fetchTask = remoteTrackInfoTask;
            remoteTrackInfoTask.execute(new String[] {item.uri});
          }
        }
      } else if (null != this.handler) {
        // Dialog 3 prepared without a pending item posts NoPendingTrackHandler.
        this.handler.post(new NoPendingTrackHandler(this));
      }
    }

  }

  /**
   * Stops any outstanding track info fetch and drops the item and service references before the
   * activity goes away.
   */
  @Override
  public void onDestroy() {
    if (null != this.fetchTask) {
      this.fetchTask.cancel(true);
      this.fetchTask = null;
    }

    this.pendingTrack = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Parent class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared static checker with the "material" argument.
   */
  @Override
  protected boolean isParentReachable() {
    return andromoHelper.isReachable(this, "material");
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Binds the audio service with a START action and both starts and binds the cache service, so
   * the cache service keeps running after onStop unbinds it. It then registers the four local
   * receivers, which onStop removes.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    if (!this.audioBound && !this.audioBindRequested) {
      this.audioBindRequested = true;
      Intent playIntent = new Intent("com.quarirex.quranmp3offline.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 2);
      this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheBound && !this.cacheStartRequested) {
      this.cacheStartRequested = true;
      Intent intent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      this.startService(intent);
      this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (this.cacheBound && null != this.audioCacheService) {
      this.audioCacheService.selectCache("audio_cache.dat");
      this.audioCacheService.mergeAndDelete("Podcast21026_cache.dat");
    }

    IntentFilter filter;
    if (null == this.cacheReceiver) {
      filter = new IntentFilter("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED");
      filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED");
      filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (null != this.cacheReceiver) {
        this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
      }
    }

    if (null == this.audioReceiver) {
      filter = new IntentFilter("com.quarirex.quranmp3offline.broadcast.STATE_CHANGED");
      filter.addAction("com.quarirex.quranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.quarirex.quranmp3offline.broadcast.POSITION_CHANGED");
      filter.addAction("com.quarirex.quranmp3offline.broadcast.TRACK_CHANGED");
      filter.addAction("com.quarirex.quranmp3offline.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (null != this.audioReceiver) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if (null == this.ringtoneReceiver) {
      filter = new IntentFilter("com.quarirex.quranmp3offline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.quarirex.quranmp3offline.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (null != this.ringtoneReceiver) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (null == this.playlistReceiver) {
      filter = new IntentFilter("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (null != this.playlistReceiver) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

  }

  /**
   * The keys mirror those read back in onCreate. The dialog's scroll offset is captured only while
   * the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (null != this.pendingTrack) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if (this.showingTrackInfo && null != this.trackInfoView) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (null != scrollView) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Runs only for expandable playlists and resyncs with the manager's stored status: EXPANDED
   * triggers a fresh expansion, and SAVED reloads the file with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus pmStatus = Podcast21026_PlaylistManager.readStatus(this);

      if (pmStatus == PlaylistStatus.EXPANDED) {
        this.expandPlaylistFromResources();
      } else if (pmStatus == PlaylistStatus.SAVED) {
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set to true here and reset to false in onPause.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the scroll row and playback state each time the activity leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.savePlaybackState();
    this.configChanging = false;
  }

  /**
   * Tears down in order. The playlist is saved unless the manager is busy, the sync task is
   * cancelled, and the audio service is unbound. The adapter is then detached from the cache, the
   * cache save is requested while the reference still exists, and the cache service is unbound.
   * Finally the receivers are removed and cached views and the spinner are cleared.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Podcast21026_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylistFile();
    }

    if (null != this.cacheRefreshTask) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }

    if (this.audioBound || this.audioBindRequested) {
      this.unbindService(this.audioConnection);
      this.audioBound = false;
      this.audioBindRequested = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

    if (null != adapter) {
      adapter.setCacheManager(null);
    }

    // Must run before audioCacheService is set to null below.
    AudioCacheService.requestSave(this, this.audioCacheService);
    if (this.cacheBound || this.cacheStartRequested) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheStartRequested = false;
      this.audioCacheService = null;
    }

    if (null != this.cacheReceiver) {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    if (null != this.audioReceiver) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (null != this.ringtoneReceiver) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (null != this.playlistReceiver) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  /**
   * With the menu item present, its action view becomes the progress layout. Without it the
   * request is remembered in refreshInProgress for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (null != this.refreshMenuItem) {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      this.refreshInProgress = false;
    } else {
      this.refreshInProgress = true;
    }

  }

  /**
   * Restores the normal action view and clears any remembered spinner request.
   */
  private void hideRefreshAction() {
    if (null != this.refreshMenuItem) {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }

    this.refreshInProgress = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.quarirex.quranmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.quarirex.quranmp3offline.SetRingtoneService.ERROR".equals(action);
      }

    }
  }

  /**
   * Applies the manager's results. A loaded or expanded playlist replaces the current one and is
   * synced with the service. A playlist that could not be loaded is expanded from resources.
   * Expansion errors hide the spinner, and saved notices are ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String statusExtra;
      boolean keepServicePlaylist;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist loadedPlaylist;
      if ("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it tests whether the service had no
        // playlist or was playing the old one. Only then is the service moved to the new instance.
        keepServicePlaylist = null != Podcast21026.this.audioService && (null == Podcast21026.this.audioService.getPlaylist() || Podcast21026.this.audioService.getPlaylist().isSameAs(Podcast21026.this.playlist));
        repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = Podcast21026.this.getShuffleMode();
        loadedPlaylist = Podcast21026_PlaylistManager.getCurrentPlaylist();

        if (null != loadedPlaylist) {
          Podcast21026.this.playlist = loadedPlaylist;
          // A loaded playlist always gets repeat OFF and the getShuffleMode value, whatever the
          // file held.
          Podcast21026.this.playlist.repeatMode = repeatMode;
          Podcast21026.this.playlist.shuffleMode = shuffleMode;
          Podcast21026.this.syncWithService(Podcast21026.this.playlist);
          Podcast21026.this.refreshAdapter();
          // A freshly loaded playlist is written back to the file at once.
          Podcast21026.this.savePlaylistFile();
          if (keepServicePlaylist) {
            Podcast21026.this.audioService.setPlaylist(Podcast21026.this.playlist);
            Podcast21026.this.audioService.playerType = 2;
          }

          Podcast21026.this.supportInvalidateOptionsMenu();
        }
      } else if ("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Podcast21026.this.expandPlaylistFromResources();
      } else if ("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as the loaded case, but nothing is saved here, because the expand request already
        // asked the manager to save after expanding.
        keepServicePlaylist = null != Podcast21026.this.audioService && (null == Podcast21026.this.audioService.getPlaylist() || Podcast21026.this.audioService.getPlaylist().isSameAs(Podcast21026.this.playlist));
        repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = Podcast21026.this.getShuffleMode();
        loadedPlaylist = Podcast21026_PlaylistManager.getCurrentPlaylist();

        if (null != loadedPlaylist) {
          Podcast21026.this.playlist = loadedPlaylist;
          Podcast21026.this.playlist.repeatMode = repeatMode;
          Podcast21026.this.playlist.shuffleMode = shuffleMode;
          Podcast21026.this.syncWithService(Podcast21026.this.playlist);
          Podcast21026.this.refreshAdapter();
          if (keepServicePlaylist) {
            Podcast21026.this.audioService.setPlaylist(Podcast21026.this.playlist);
            Podcast21026.this.audioService.playerType = 2;
          }

          Podcast21026.this.supportInvalidateOptionsMenu();
        }

        Podcast21026.this.hideRefreshAction();
      } else if (!"com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if ("com.quarirex.quranmp3offline.Podcast21026.PlaylistManager.broadcast.ERROR".equals(action)) {
          statusExtra = intent.getStringExtra("com.quarirex.quranmp3offline.PlaylistManager.extra.STATUS");
          if (null != statusExtra) {
            // valueOf throws IllegalArgumentException for a status name not found in
            // PlaylistStatus.
            PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
            switch(status) {
              case ERROR_EXPANDING:
                Podcast21026.this.hideRefreshAction();
                break;
              default:
                break;
            }
          }
        }
      }

    }
  }

  /**
   * Reconciles each playlist item's cache record with the files on storage and with the player's
   * live state off the main thread. It returns whether anything changed, so onPostExecute redraws
   * the list only when needed.
   */
  final class CacheSyncTask extends AsyncTask {

    public CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object[] arg0) {
      boolean needNotifyDataChange = false;
      // onStop and onDestroy null the fields on the main thread while this loop runs
      final AudioCacheService audioCacheService = Podcast21026.this.audioCacheService;
      final AudioService audioService = Podcast21026.this.audioService;

      if (null != Podcast21026.this.playlist && null != audioCacheService) {
        boolean mediaAvailable = StorageUtils.isStorageAvailable();
        boolean downloadAllowed = NetworkUtils.isDownloadOnWiFi();

        if (null != audioService) {
          boolean isCurrentList = Podcast21026.this.playlist.isSameAs(audioService.getPlaylist());
          // For a playlist other than the service's, AudioItem.empty() is used so that no item
          // counts as current.
          AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
          int count = Podcast21026.this.playlist.size();

          // The loop stops early once the task is cancelled, for example by onStop.
          for(int index = 0; index < count && !this.isCancelled(); ++index) {
            AudioItem item = Podcast21026.this.playlist.get(index);
            if (null != item) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              boolean cached = audioCacheService.isCached(uri);
              if (cached) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                CacheItem.CacheStatus cacheStatus;

                // A completed item whose file is missing, or whose storage is unavailable, is marked
                // as not completed.
                if (cacheItem.completed) {
                  // A completed record whose file is missing, or whose storage is unavailable, is
                  // marked not completed.
                  if (!(mediaAvailable && Podcast21026.this.cacheFileExists(audioCacheService, cacheItem.fileName))) {
                    audioCacheService.setCompleted(uri, false);
                    needNotifyDataChange = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (mediaAvailable && Podcast21026.this.cacheFileExists(audioCacheService, cacheItem.fileName)) {
                    audioCacheService.setCompleted(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }

                  needNotifyDataChange = true;
                }

                cacheStatus = cacheItem.status;

                // Queued downloads resume only when NetworkUtils allows downloading. Live streams
                // are never downloaded.
                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.uri, false);
                  }
                } else if ((
                         cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (
                               !isCurrentList || !isCurrentItem
                           )) {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  needNotifyDataChange = true;
                }
              }

              // The current item's status follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. Other states leave the record unchanged.
              if (isCurrentList && isCurrentItem) {
                if (audioService.isPlaying()) {
                  audioCacheService.setStatus(uri,
                                        audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                  needNotifyDataChange = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  needNotifyDataChange = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run. Player-related statuses are left
          // unchanged.
          int count = Podcast21026.this.playlist.size();

          for(int index = 0; index < count && !this.isCancelled(); ++index) {
            AudioItem item = Podcast21026.this.playlist.get(index);
            if (null != item) {
              String uri = item.uri;
              boolean cached = audioCacheService.isCached(uri);
              if (cached) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                if (cacheItem.completed) {
                  if (!(mediaAvailable && Podcast21026.this.cacheFileExists(audioCacheService, cacheItem.fileName))) {
                    audioCacheService.setCompleted(uri, false);
                    needNotifyDataChange = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (mediaAvailable && Podcast21026.this.cacheFileExists(audioCacheService, cacheItem.fileName)) {
                    audioCacheService.setCompleted(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }

                  needNotifyDataChange = true;
                }
              }
            }
          }
        }
      } else if (null != Podcast21026.this.playlist) {
        AudioCacheService service = Podcast21026.this.audioCacheService;
      }

      return needNotifyDataChange;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The Boolean returned by doInBackground. Redrawing is skipped when the task was cancelled
      // or the recycler view is gone.
      Boolean changed = (Boolean)result;
      if (!this.isCancelled() && changed && null != Podcast21026.this.recyclerView) {
        RecyclerView.Adapter adapter = Podcast21026.this.recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  /**
   * Ignores all audio broadcasts unless the service is playing this playlist. It redraws the list
   * on state changes, moves the seek bar on position changes, and shows error messages in the
   * title view.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Podcast21026.this.isPlayingHere()) {
        if ("com.quarirex.quranmp3offline.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.quarirex.quranmp3offline.extra.STATE");
          int playerType = intent.getIntExtra("com.quarirex.quranmp3offline.extra.PLAYER_TYPE", 0);

          RecyclerView.Adapter adapter = Podcast21026.this.recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String message;
          if ("com.quarirex.quranmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
            if (null != Podcast21026.this.seekBar) {
              // A missing SEEK_POSITION extra defaults to 0.
              int seekPos = intent.getIntExtra("com.quarirex.quranmp3offline.extra.SEEK_POSITION", 0);
              Podcast21026.this.seekBar.setProgress(seekPos);
              Podcast21026.this.setTimeCurrentText(FormatUtils.formatTime(seekPos));
            }
          } else if ("com.quarirex.quranmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update for the now playing text
          } else if (!"com.quarirex.quranmp3offline.broadcast.TRACK_CHANGED".equals(action)
              && "com.quarirex.quranmp3offline.broadcast.ERROR".equals(action)) {
            message = intent.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE");
            if (null != message) {
              Podcast21026.this.setTrackTitle(message);
            }
          }
        }

      }
    }
  }

  /**
   * Reacts to cache broadcasts. Status changes redraw the list. A deletion of an item in this
   * playlist shows a toast. Loading either cache file reruns the sync and redraws. Errors with a
   * message are shown as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String extra;
      if ("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = Podcast21026.this.recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else {
        int itemIndex;
        if (!"com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
          if ("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED".equals(action)) {
            extra = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
            // The toast appears only when the deleted URI belongs to this screen's playlist.
            if (null != extra && extra.length() > 0 && null != Podcast21026.this.playlist) {
              itemIndex = Podcast21026.this.playlist.indexOfUri(extra);
              if (-1 != itemIndex) {
                Toast.makeText(Podcast21026.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
              }
            }
          } else if ("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED".equals(action)) {
            extra = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
            // Only the shared "audio_cache.dat" or this screen's "Podcast21026_cache.dat" triggers
            // a resync.
            if (null != extra && (extra.equals("audio_cache.dat") || extra.equals("Podcast21026_cache.dat"))) {
              Podcast21026.this.startCacheSync();

              RecyclerView.Adapter adapter = Podcast21026.this.recyclerView.getAdapter();
              if (null != adapter) {
                adapter.notifyDataSetChanged();
              }
            }
          } else if (!"com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED".equals(action) && "com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR".equals(action)) {
            extra = intent.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE");
            // An error broadcast without a message shows nothing.
            if (null != extra && extra.length() > 0) {
              Toast.makeText(Podcast21026.this, extra, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          extra = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
          if (null != extra && extra.length() > 0 && null != Podcast21026.this.playlist) {
            itemIndex = Podcast21026.this.playlist.indexOfUri(extra);
          }
        }
      }

    }
  }
}
