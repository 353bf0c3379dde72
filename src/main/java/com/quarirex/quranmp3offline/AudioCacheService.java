/*
 * Runs the app's audio download cache as an Android service: it holds the active AudioCacheMap and
 * hands the real work to other services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater), then reacts to their local broadcasts. download() marks a key QUEUED, shows
 * the foreground notification, starts FileDownloader and records the key as pending.
 * FileDownloaderReceiver updates the map and rebroadcasts AudioCache events, and it counts
 * finished downloads down so that at zero the cache is saved if changed and the service leaves the
 * foreground. Saves and loads are tracked through savingFile, loadingFile and pendingFile, and
 * their result receivers clear these fields. A static registry keeps one map per cache filename so
 * it can be reused when caches are switched.
 */
package com.quarirex.quranmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quarirex.quranmp3offline.AudioCacheMap.DeleteCallback;
import com.quarirex.quranmp3offline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
	/**
	 * Size handed as the first constructor argument to every AudioCacheMap created here;
	 * defaultCacheSize() exposes it to other classes in the package.
	 */
	private static final int DEFAULT_MAX_SIZE = 1024;

	/**
	 * Static registry of maps keyed by cache filename, shared by every instance of the service and
	 * created lazily in registerCache; the saver receives only a filename, and getCache looks maps
	 * up here.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Filename of the active cache, empty until selectCache or switchCache sets it; downloads are
	 * tagged with it so the receivers can tell whether an event belongs to the active cache.
	 */
	private String currentFile = "";
	/**
	 * Filename with a save in progress, or empty; startSaving skips a second request for the same
	 * name, and the saver receiver only reacts to results for this name.
	 */
	private String savingFile;
	/**
	 * Stamped on every status change and after loads or merges; hasUnsavedChanges compares it with
	 * lastSaveTime, so a change at 1000 ms after a save at 900 ms counts as unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Filename with a load in progress; loadCache will not start the same load twice, and the
	 * loader's CANCELLED, FILE_NOT_FOUND and ERROR results only count when they match it.
	 */
	private String loadingFile;
	/**
	 * Filename to load once the current save finishes; the saver receiver loads it and then resets
	 * it to empty.
	 */
	private String pendingFile = "";
	/**
	 * Keys of downloads started or seen by this service; kept null rather than empty, because each
	 * removal sets it back to null once it is empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads started under the foreground notification; startForegroundNotification
	 * raises it, and each finished, cancelled or failed pending download lowers it, clamped at
	 * zero, where the cache is saved and the foreground is dropped.
	 */
	private int foregroundCount;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Given to every map that this service creates or adopts, so that file deletions done by the
	 * map come back as DELETED or ERROR broadcasts.
	 */
	private DeleteCallback deleteCallback = new DeleteCallback() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Startup cache, used before any file is selected; onCreate replaces it only when it is null
	 * or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_MAX_SIZE, deleteCallback);
	
	private StatusListener externalListener;
	/**
	 * Attached to the active map; each status change moves lastChangeTime forward, which keeps
	 * hasUnsavedChanges true until the next successful save, and is sent out as a STATUS_CHANGE
	 * broadcast carrying the status name and key.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.quarirex.quranmp3offline.extra.STATUS", status.name()); 
			intent.putExtra("com.quarirex.quranmp3offline.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			// The external listener, when set, is told after the local broadcast has gone out.
			if (externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};
	
	/**
	 * Handles FileDownloader events; an event applies when the download was tagged with
	 * currentFile or its URI is already in the active map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// check if this relates to the current file or a background file
			String file = intent.getStringExtra("com.quarirex.quranmp3offline.extra.AUDIO_CACHE_FILENAME");
			// A download tagged with no file, or with a file other than currentFile, is a
			// background download; it is handled only if its URI is in the active map.
			boolean isCurrentCache = file != null && file.equals(currentFile);
			
			if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
					String toPath = intent.getStringExtra("com.quarirex.quranmp3offline.extra.TO_PATH");
					currentCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					// The key may already be pending if download() started it; the set ignores
					// duplicates.
					addPendingDownload(fromUri);
					Intent downloading = new Intent();
					downloading.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", fromUri);
					downloading.putExtra("com.quarirex.quranmp3offline.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloading);
				}
			} if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.isCached(fromUri)) {
						String toPath = intent.getStringExtra("com.quarirex.quranmp3offline.extra.TO_PATH");
						// The completed flag is set before the status moves to DOWNLOADED.
						currentCache.setCompleted(fromUri, true);
						currentCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
						
						boolean autoplay = intent.getBooleanExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", false);
						if (autoplay) {
							// The play intent comes back from the downloader; a cancelled
							// PendingIntent is ignored and does not stop the rest of the handling.
							PendingIntent playIntent = intent.getParcelableExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY_INTENT");
							if (playIntent != null)
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
						}
						
						// Worked out before the key is removed below, because after the removal
						// isDownloadPending would return false.
						boolean wasDownloading = isCurrentCache || isDownloadPending(fromUri); 
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);

						if (wasDownloading) {
							// Only downloads this service counted lower the count; the clamp keeps
							// extra events from pushing it below zero.
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								
								// done, so save the cache if changed
								saveIfChanged();
								
								// stop foreground if nothing pending in progress
								stopForeground(true);
							}
						}
					}
					// The result of a download tagged with another cache file is written into that
					// file by AudioCacheUpdater, since the active map is not the one saved under
					// that name.
					if (!isCurrentCache) {
						// let the updater mark the item as downloaded in the other cache file
						String toPath = intent.getStringExtra("com.quarirex.quranmp3offline.extra.TO_PATH");
						if (file != null && file.length() > 0 &&
								fromUri != null && fromUri.length() > 0 &&
								toPath != null && toPath.length() > 0) {
							Intent updater = new Intent("com.quarirex.quranmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updater.putExtras(intent.getExtras());
							updater.putExtra("com.quarirex.quranmp3offline.extra.AUDIO_CACHE_FILENAME", file);
							updater.putExtra("com.quarirex.quranmp3offline.extra.KEY", fromUri);
							updater.putExtra("com.quarirex.quranmp3offline.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			} else if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
					// Both values default to 0 when missing, which gives a bar with a maximum of
					// 0.
					long progress = intent.getLongExtra("com.quarirex.quranmp3offline.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.quarirex.quranmp3offline.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.quarirex.quranmp3offline.extra.TO_PATH");
					
					// Shows only the last path segment, for example "/sdcard/audio/001.mp3"
					// becomes "001.mp3"; it falls back to backslash separators, and a path with no
					// separator is shown whole.
					String name = "";
					if (toPath != null) {
						name = toPath;
						
						// find just the name
				        int i = toPath.lastIndexOf('/');
				        if (i < 0)
				        	i = toPath.lastIndexOf('\\');
				        if (i >= 0)
				        	name = toPath.substring(i + 1);
					}
					
					// Reuses the single builder from getNotificationBuilder, so the title and
					// flags stay and only the text and progress change.
					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place rather than a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
					currentCache.setStatus(fromUri, CacheStatus.CANCELLED);
					broadcastManager.sendBroadcast(new Intent("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED")
							.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", fromUri));
					// A cancelled download releases the foreground count only if this service
					// counted it.
					if (isCurrentCache || isDownloadPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							
							// done, so save the cache if changed
							saveIfChanged();
							
							// stop foreground if nothing pending in progress
							stopForeground(true);
						}
					}
				}
			} else if ("com.quarirex.quranmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
					currentCache.setStatus(fromUri, CacheStatus.ERROR);
					// Passes on the downloader's own error message, which may be null if the extra
					// is missing.
					broadcastErrorMessage(fromUri, intent.getStringExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE"));
					if (isCurrentCache || isDownloadPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							
							// done, so save the cache if changed
							saveIfChanged();
							
							// stop foreground if nothing pending in progress
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	// handles the results of saving a cache file
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarirex.quranmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// reset the last time, since this service is preserving changes
				// so that it can track new changes
				String file = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				if (file != null && file.equals(AudioCacheService.this.savingFile)) {
					// Stamped only on success, so after a cancel or error hasUnsavedChanges stays
					// true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent saved = new Intent();
					saved.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.quarirex.quranmp3offline.extra.FILENAME", file);
					broadcastManager.sendBroadcast(saved);
					AudioCacheService.this.savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						// loadCache clears pendingFile itself when it starts that load; the reset
						// below also covers the case where loadCache skipped it because the same
						// file was already loading.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.quarirex.quranmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				if (file != null && file.equals(AudioCacheService.this.savingFile)) {
					broadcastCancelled(file);
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						loadCache(AudioCacheService.this.pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.quarirex.quranmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				if (file != null && file.equals(AudioCacheService.this.savingFile)) {
					broadcastError();
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						loadCache(AudioCacheService.this.pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	// handles the results of loading a cache file
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				if (file != null && file.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.quarirex.quranmp3offline.extra.MERGE_AND_DELETE", false);
					if (merge) {
						boolean merged = false;
						
						// A merge is never done for the current file; if no map is registered
						// under the name, nothing is merged and no LOADED broadcast is sent.
						if (file != null && file.length() > 0 && !file.equals(currentFile)) {
							AudioCacheMap cache = getCache(file);
							if (cache != null) {
								// set the delete callback and listener on these items
								if (cache != null) {
									// The loaded map takes over the service's callbacks so that
									// its deletions and status changes are reported.
									cache.deleteCallback = deleteCallback;
									cache.statusListener = statusListener;
									if (cache != currentCache) {
										// merge the current items to the new cache
										if (currentCache != null)
											cache.mergeFrom(currentCache);
									}

									// finally set it as the current cache
                                    currentCache = cache;

									// remember it
									registerCache(currentFile, currentCache);
								}

								// merged, so try to delete the existing file
								File savedFile = getFileStreamPath(file);
								// The merged file lives in app-private storage, located with
								// getFileStreamPath; the result of deleting it is ignored.
								final String savedPath = savedFile.getAbsolutePath();
								if (savedFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteListener() {
										@Override
										public final void onDeleteFinished(boolean success) {
											// nothing specific to do
										}
									}).execute(savedPath);
								}
								
								// Marking the file stops mergeAndDelete from asking for this file
								// again, even if the deletion fails.
								markNotFound(AudioCacheService.this, file);
								
		                        // remove from the registered caches as well
			                    if (file != null && file.length() > 0)
				                    if (caches != null)
				        				caches.remove(file);

								merged = true;
							}
						}

						// broadcast a loaded event if merged
						if (merged) {
				            // The merge changed the active cache, so the new stamp makes it count
				            // as unsaved.
				            lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					} else if (file.equals(currentFile)) {
						// switch over to the new cache, merging with the existing
						// data so that the download status is retained
						switchCache(file, true);								

						// clear from pending cache, if this happens to be next
						if (file.equals(pendingFile))
							pendingFile = "";

				        lastChangeTime = System.currentTimeMillis();
						
						// cache can now be broadcast
						broadcastLoaded(file);

						// done loading
						loadingFile = ""; 
					}
				}
			} else if ("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			} else if ("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For a merge, a missing file is marked so it is not asked for again; for a normal
				// load, it is reported as an error only if it matches loadingFile.
				String file = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.quarirex.quranmp3offline.extra.MERGE_AND_DELETE", false);
				if (merge) {
					markNotFound(AudioCacheService.this, file);					
				} else if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.quarirex.quranmp3offline.extra.MERGE_AND_DELETE", false);
				// Errors during merge requests are dropped without a broadcast.
				if (!merge) {
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads in cache files other than
	 * the active one; it also fires autoplay and releases the pending foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarirex.quranmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.quarirex.quranmp3offline.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.quarirex.quranmp3offline.extra.PATH");
					
					// attempt an auto-play, if required
					boolean autoplay = intent.getBooleanExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY_INTENT");
						if (playIntent != null)
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
					}

					// check if this is a pending download, in which case remove
					// pending status and reduce notification count
					if (isDownloadPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							
							// done, so save the cache if changed
							saveIfChanged();
							
							// stop foreground if nothing pending in progress
							stopForeground(true);
						}
					} else
						broadcastDownloaded(key, path);
				}
			} else if ("com.quarirex.quranmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.quarirex.quranmp3offline.extra.KEY");
				if (key != null && key.length() > 0) {
					// check if this is a pending download, in which case remove
					// pending status and reduce notification count
					if (isDownloadPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							
							// done, so save the cache if changed
							saveIfChanged();
							
							// stop foreground if nothing pending in progress
							stopForeground(true);
						}
					}
				}
			} else if ("com.quarirex.quranmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.quarirex.quranmp3offline.extra.KEY");
				if (key != null && key.length() > 0) {
					// check if this is a pending download, in which case remove
					// pending status and reduce notification count
					if (isDownloadPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							
							// done, so save the cache if changed
							saveIfChanged();
							
							// stop foreground if nothing pending in progress
							stopForeground(true);
						}
					}
				}
			}
		}
	}

    static int defaultCacheSize() {
        return DEFAULT_MAX_SIZE;
    }

	/**
	 * Each download() call goes through here, so every started download adds one to
	 * foregroundCount.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Built once and then reused; the "audio_cache" channel id matches the channel that onCreate
	 * creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * The set is created on first use, which keeps the rule that a null pendingDownloads means
	 * nothing is pending.
	 */
	private void addPendingDownload(String file) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>(); 
		pendingDownloads.add(file);
	}
	
	@Override
	public final int getProgress(String key) {
		// Returns -1 when there is no active map, as after onDestroy.
		return currentCache != null ? currentCache.getProgress(key) : -1;
	}

	public final void setProgress(String key, int progress) {
		if (currentCache != null)
			currentCache.setProgress(key, progress);
	}

	public final void setProgressAndStatus(String key, int progress,
			CacheStatus status) {
		if (currentCache != null)
			currentCache.setProgressAndStatus(key, progress, status);
	}

	public final void setStatus(String key, CacheStatus status) {
		if (currentCache != null)
			currentCache.setStatus(key, status);
	}

	final void broadcastDownloaded(final String key, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", key);
		intent.putExtra("com.quarirex.quranmp3offline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", from);
		intent.putExtra("com.quarirex.quranmp3offline.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.quranmp3offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String key, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", key);
		intent.putExtra("com.quarirex.quranmp3offline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries an empty FILE extra and no key; it is used for failed loads and saves of whole cache
	 * files.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.quranmp3offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for per-key failures, with the message under ERROR_MESSAGE and the key under FROM_URI.
	 */
	final void broadcastErrorMessage(String key, String error) {
		Intent intent = new Intent();
		intent.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.quranmp3offline.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.quarirex.quranmp3offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quarirex.quranmp3offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Request the cache to be saved if changed.
	 * @param context		caller context
	 * @param service		service object, else null to broadcast to the service
	 */
	static void requestSave(Context context, AudioCacheService service) {
		// With no service object, a SAVE_CACHE start request with ONLY_IF_CHANGED and no FILENAME
		// is sent, so onStartCommand falls back to currentFile and saves only if something
		// changed.
		if (service != null)
			service.saveIfChanged();
		else {
			Intent intent = new Intent("com.quarirex.quranmp3offline.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.quarirex.quranmp3offline.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}
	
	/**
	 * An empty or null filename is ignored; a null cache removes that filename's entry instead of
	 * storing null.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			if (caches != null) {
				if (cache != null)
					caches.put(filename, cache);
				else
					caches.remove(filename);
			}
		}
	}
    
	/**
	 * Flags are kept in the private "AudioCacheService" preferences under "notfound_" plus the
	 * filename; apply() writes them asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, because the saver's intent carries
			// only the filename.
			registerCache(filename, cache);
			intent.putExtra("com.quarirex.quranmp3offline.extra.FILENAME", filename);
			// Set before the saver starts so that a second request for the same file is skipped
			// until a result clears it.
			savingFile = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes filename's map the active one; if no map is registered yet, it installs a new empty
	 * map and starts loading the file, and the loader's LOADED result calls this method again.
	 */
	private void switchCache(String filename, boolean mergeItems) {
		// if an existing cache doesn't exist, then set a new empty one
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			currentCache = new AudioCacheMap(DEFAULT_MAX_SIZE, deleteCallback);
			currentCache.statusListener = statusListener;
			registerCache(filename, currentCache);
			loadCache(filename);
		} else {
			// load an existing cache

			// set the delete callback and listener on these items
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusListener;

			// merge the current items to the previous cache
			if (mergeItems && currentCache != null && cache != currentCache)
				cache.mergeFrom(currentCache);
			
			currentCache = cache;
		}
		// currentFile is updated on both paths, so a LOADED result for this name passes the equals
		// check in the loader receiver.
		currentFile = filename;
	}
	
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			return prefs != null ? prefs.getBoolean("notfound_" + filename, false) : false;
		} else
			return false;
	}
	
	public static AudioCacheMap getCache(String filename) {
		return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
	}

	private void saveIfChanged() {
		// The unsaved state comes only from the timestamps; the save goes through startSaving,
		// which skips an empty currentFile or a save of the same file already in progress.
		if (hasUnsavedChanges()) {
	        long now = System.currentTimeMillis();
	        startSaving(currentFile, currentCache);
		}
	}
	
	/**
	 * The map is registered again before saving so the saver finds the current map under this
	 * name.
	 */
	private void saveCurrentCache() {
		registerCache(currentFile, currentCache);
		saveFile(currentFile);
	}
	
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	
	private void saveFile(String filename) {
		startSaving(filename, currentCache);
	}
	
	public final boolean download(String key, boolean autoplay) {
		return download(key, false, autoplay, null);
	}
	
	/**
	 * Returns true if the key is already pending, already on disk or now started; it returns false
	 * when there is no active map, the key is null or empty, or storage is unavailable.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
		if (isDownloadPending(key))
			return true;
		
		if (currentCache != null && key != null && key.length() > 0) {
			// check if the file is cached
			if (!overwrite && currentCache.isDownloaded(key)) {
				String path = currentCache.getFilePath(key);
				File file = new File(path);
				if (file.exists()) {
					currentCache.setStatus(key, CacheStatus.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			if (StorageUtils.isStorageAvailable()) {
				currentCache.setStatus(key, CacheStatus.QUEUED);
				// The result of mkdirs is ignored; it only makes sure the cache directory exists
				// before a temporary path is chosen.
				new File(currentCache.getCacheDirectory()).mkdirs();
				String path = currentCache.getTempPath(key);
				// The map records the temporary path as the download path, while the downloader is
				// given the final file path as TO_PATH.
				currentCache.setDownloadPath(key, path);
		        Intent intent = new Intent(this, FileDownloader.class);
		        intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", key);
		        intent.putExtra("com.quarirex.quranmp3offline.extra.TO_PATH", currentCache.getFilePath(key));
		        intent.putExtra("com.quarirex.quranmp3offline.extra.ACCEPT_HEADER", "audio/*");
		        intent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", autoplay);
		        // Tags the download with the active cache file so that results can be sent back to
		        // this cache or to the updater.
		        intent.putExtra("com.quarirex.quranmp3offline.extra.AUDIO_CACHE_FILENAME", currentFile);
		        intent.putExtra("com.quarirex.quranmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
		        if (playIntent != null)
			        intent.putExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY_INTENT", playIntent);
		        intent.putExtra("com.quarirex.quranmp3offline.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// HTML responses are rejected.
				unacceptableMimeTypes.add("text/html");
		        intent.putStringArrayListExtra("com.quarirex.quranmp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// show the notification
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
		        startService(intent);
		        addPendingDownload(key);
		        return true;
			}
		}
		return false;
	}
	
	@Override
	public final CacheStatus getStatus(String key) {
		return currentCache != null ? currentCache.getStatus(key) : CacheStatus.NONE;
	}
	
	public final String getCacheDirectory() {
		return currentCache != null ? currentCache.getCacheDirectory() : "";
	}
	
	public final void setCompleted(String key, boolean completed) {
		if (currentCache != null)
			currentCache.setCompleted(key, completed);
	}

	/**
	 * Null-safe; false whenever pendingDownloads is null, which means nothing is pending.
	 */
	final boolean isDownloadPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	
	/**
	 * Acts only on QUEUED or DOWNLOADING keys; the result comes back as the downloader's CANCELLED
	 * broadcast, which FileDownloaderReceiver handles.
	 */
	public final void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheStatus status = currentCache.getStatus(key);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
		        Intent intent = new Intent(
		        		"com.quarirex.quranmp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		        intent.putExtra("com.quarirex.quranmp3offline.extra.FROM_URI", key);
		        intent.putExtra("com.quarirex.quranmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
		        intent.putExtra("com.quarirex.quranmp3offline.extra.AUDIO_CACHE_FILENAME", currentFile);
		        startService(intent);
			}
		}
	}
	
	/**
	 * Returns true once a delete is accepted, even though the file is removed asynchronously and
	 * may still fail; if the file is already missing, the entry is reset at once with no DELETED
	 * broadcast.
	 */
	public final boolean deleteCache(final String key) {
		if (currentCache != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable() && currentCache.isDownloaded(key)) {
			final String path = currentCache.getFilePath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteListener() {
						@Override
						public final void onDeleteFinished(boolean success) {
							if (success) {
								// After a successful delete the item is marked not completed and
								// READY.
								currentCache.setCompleted(key, false);
								currentCache.setStatus(key, CacheStatus.READY); 
								broadcastDeleted(key, path);
							} else
								broadcastErrorMessage(key,
										getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				} else {
					currentCache.setCompleted(key, false);
					currentCache.setStatus(key, CacheStatus.READY);
				}
			}
			return true;
		} else
			return false;
	}

	public final CacheItem getCacheItem(String key)	{
		// Returns CacheItem.empty() instead of null when there is no active map.
		return currentCache != null ? currentCache.getCacheItem(key) : CacheItem.empty();
	}
	
	public final boolean isCached(String key) {
		return currentCache != null ? currentCache.isCached(key) : false;
	}
	
	public final boolean isDownloaded(String key) {
		return currentCache != null ? currentCache.isDownloaded(key) : false;
	}

	public final String getFilePath(String key) {
		return currentCache != null ? currentCache.getFilePath(key) : "";
	}
	
	public final String getDisplayName(String key) {
		return currentCache != null ? currentCache.getDisplayName(key) : "";
	}

	/**
	 * Requests for the file already loading are ignored; loadingFile is set before the loader
	 * starts so the result receivers can match it.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.quarirex.quranmp3offline.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);		
			
			// clear from pending cache, if that is the file being loaded
			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	/**
	 * Skips files already marked not found and the current file; unlike loadCache it does not
	 * track in-flight requests, so repeated calls start repeated merges.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) &&
				!filename.equals(currentFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.quarirex.quranmp3offline.extra.FILENAME", filename);
			intent.putExtra("com.quarirex.quranmp3offline.extra.MERGE_AND_DELETE", true);
			startService(intent);		
		}
	}
	
	/**
	 * Selecting the current file does nothing. On the first selection, while currentFile is empty,
	 * the startup map's items are merged into the selected cache. Later selections save the old
	 * cache first and switch without merging. With no active map, it switches without saving.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFile))
					return;
				
				if (currentFile == null || currentFile.length() <= 0) {
		    		// switch over to the new cache, merging with the existing data
					switchCache(filename, true);
					return;
				}

				// selecting a different cache, so save the previous one
				saveCurrentCache();
			}
    		// switch over to the new cache, not merging with the existing data
			switchCache(filename, false);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the low-importance channel is hidden on
		// the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// create an empty cache if it doesn't exist
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(DEFAULT_MAX_SIZE, deleteCallback);
		// The listener is attached here as well, since the field initializer builds the startup
		// map without it.
		currentCache.statusListener = statusListener;
		
        IntentFilter filter;
		// create listener for downloads
		if (downloaderReceiver == null) {
			filter = new IntentFilter("com.quarirex.quranmp3offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quarirex.quranmp3offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		// create listener for saves
		if (saverReceiver == null) {
			filter = new IntentFilter("com.quarirex.quranmp3offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Nothing is saving or loading when the receivers are registered, so these guard
				// fields start out empty.
				savingFile = "";
			}
		}
		// create listener for loads
		if (loaderReceiver == null) {
			filter = new IntentFilter("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		// create listener for updates
		if (updaterReceiver == null) {
			filter = new IntentFilter("com.quarirex.quranmp3offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.quarirex.quranmp3offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	/* called by the system every time a client explicitly starts the service by calling 
	 * Context.startService, providing the arguments it supplied and a unique 
	 * integer token representing the start request. Do not call this method directly. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START and SET_ITEM start or keep the service running but do nothing else here.
		if (action.equals("com.quarirex.quranmp3offline.AudioCache.action.START")) {
		} else if (action.equals("com.quarirex.quranmp3offline.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache file.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			boolean onlyIfChanged = intent.getBooleanExtra("com.quarirex.quranmp3offline.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when nothing changed since the last successful save.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveFile(filename);
		} else if (action.equals("com.quarirex.quranmp3offline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadCache(filename);
		} else if (action.equals("com.quarirex.quranmp3offline.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.quarirex.quranmp3offline.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.quarirex.quranmp3offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.quarirex.quranmp3offline.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, playIntent);
		} else if (action.equals("com.quarirex.quranmp3offline.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.quarirex.quranmp3offline.extra.FROM_URI");
			deleteCache(key);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service on
		// its own.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Receivers are unregistered first so that no further events reach a service that is shutting
	 * down.
	 */
	@Override
	public void onDestroy() {
		// unregister the receivers on the service
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// save the cache file if changed since  last save
		saveIfChanged();

		// disconnect listener from the cache, so that it is more likely available for gc
		// then set it as empty
		if (currentCache != null) {
			// Detaching the callbacks stops a map that stays in the static registry from calling
			// back into a destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		// With no active map, the accessors return their defaults, such as -1, NONE or an empty
		// string.
		currentCache = null;
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// return a new Binder for our service client each time 
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
}
