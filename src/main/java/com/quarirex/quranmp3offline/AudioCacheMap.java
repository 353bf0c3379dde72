/*
 * Every setter goes through item(), which creates entries on demand, while getters never add one
 * and return defaults for unknown keys. The LinkedHashMap runs in access order, so each get or put
 * moves a key to the end and the head is the least recently used. After each new key,
 * removeEldestEntry evicts the head once size passes maxSize. save writes in that order and load
 * re-inserts in file order, so the order survives a round trip.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.quarirex.quranmp3offline.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each track, keyed by the track's address. It holds at most
 * maxSize items; past that the least recently used one goes, and its file is deleted. The loader,
 * the saver and the service reach it from several threads, so every access holds its lock.
 * <p>
 * Its file (in the app's private files) is a JSON array, least recently used first, of
 * {"key", "status", "progress", "completed"} objects.
 */
public class AudioCacheMap {

    /**
     * Called once for each file whose delete ran, with whether it succeeded.
     */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Stands for "no cache yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read when a delete finishes rather than at eviction, so a callback set later still hears of
     * deletes under way.
     */
    public DeleteCallback deleteCallback;
    /**
     * Called from setStatus while this map's lock is held.
     */
    public StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxSize 2, the third distinct key brings the size to 3, so the head is
                // evicted; replacing a key's value does not count.
                if (size() <= maxSize)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(final String key, CacheItem item) {
        // A completed track lives at getFilePath and an unfinished one at its downloadPath; when
        // that is null, no file is deleted.
        final String path = item.completed ? getFilePath(key) : item.downloadPath;
        if (path != null && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onDeleteFinished(boolean success) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * Callers hold the lock, and a new item may push out the head.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileName(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key) {
        // containsKey does not change the order, unlike get.
        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A get counts as a use and moves the key to the end; an unknown key is not added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public synchronized void setStatus(String key, CacheStatus status) {
        // Creates the item if needed; the listener runs with the lock still held.
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheStatus status) {
        // The progress is set first so the status listener sees it.
        item(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized void setCompleted(String key, boolean completed) {
        item(key).completed = completed;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.completed;
    }

    public synchronized void setDownloadPath(String key, String path) {
        item(key).downloadPath = path;
    }

    /** The shared-storage directory that the downloaded tracks go to. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quarirex.quranmp3offline/files/audio_cache").getPath();
    }

    /** The track's file in the cache directory; a CacheItem's fileName gives the same file. */
    public String getFilePath(String key) {
        return new File(getCacheDirectory(), fileName(key)).getPath();
    }

    // the address with all but letters, digits, '.', '_' and '-' made '_'; a file name gives itself
    private static String fileName(String key) {
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Where the track is written while it downloads. */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /** The track's name, the last segment of its address. */
    public String getDisplayName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : key;
    }

    /** Adds the other map's items, which replace any of this map's under the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, which is released before this one is taken,
        // so the two locks are never held together. The CacheItem objects themselves are shared,
        // and each put counts as a use and may evict.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Reads the items of the app-private file; FileNotFoundException when there is none. */
    public void load(Context context, String filename) throws IOException {
        // FileInputStream throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as FILE_NOT_FOUND.
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                text.write(buffer, 0, n);
            JSONArray array = new JSONArray(text.toString("UTF-8"));
            // Items merge into those already held: a known key has its fields overwritten and
            // moves to the end.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = item(object.getString("key"));
                    // An unknown status name throws IllegalArgumentException and a missing field
                    // throws JSONException; both become an IOException below.
                    item.status = CacheStatus.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    item.completed = object.getBoolean("completed");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(filename + " is not an audio cache", e);
        } finally {
            in.close();
        }
    }

    /** Writes the items to the app-private file, replacing it only once all is written. */
    public void save(Context context, String filename) throws IOException {
        // The JSON is built under the lock and written without it, so other threads wait only for
        // the copy.
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Iterating does not reorder, so the array runs least recently used first.
                    array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                            .put("progress", item.progress).put("completed", item.completed));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(filename);
        // Writing to a .tmp file and renaming it leaves the old file whole if writing fails
        // midway.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // renameTo returns false when it fails.
        if (!temp.renameTo(file))
            throw new IOException("Unable to write " + file);
    }
}
