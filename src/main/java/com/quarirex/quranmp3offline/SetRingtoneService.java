/*
 * Handles each intent on the IntentService worker thread in one pass. It picks the public folder
 * from the type, copies the source there under its last path segment, inserts a media store row
 * flagged for that type, and makes the row's uri the default for the type. Any IOException or
 * RuntimeException on the way replaces the success broadcast with ERROR. Either broadcast carries
 * RINGTONE_TYPE back, so a listener can tell which sound it concerns.
 */
package com.quarirex.quranmp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type):
 * copies AUDIO_ITEM (an asset in AUDIO_FOLDER, a file, a content uri or a web address) to the
 * shared storage's folder for that type, adds it to the media store and sets it as the default.
 * Ends in a RINGTONE_SET broadcast, or in ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.quarirex.quranmp3offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Any type other than TYPE_ALARM or TYPE_NOTIFICATION, including this default, uses the
        // ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Example: a uri ending in /sura/001.mp3 gives the file name 001.mp3; a null item or a
            // null segment throws here and ends in ERROR.
            File file = new File(Environment.getExternalStoragePublicDirectory(folder), Uri.parse(item.uri).getLastPathSegment());
            file.getParentFile().mkdirs();
            // Both streams close before the media store insert, so the row points at a complete
            // file.
            try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER")); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            // Only the flag matching the type is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            // A null uri is turned into an IOException, so it reaches the ERROR broadcast like any
            // other failure.
            if (sound == null) throw new IOException("Unable to add " + file.getPath() + " to the media store");
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so toString() gives at least the exception's
            // class.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String assetFolder) throws IOException {
        // Checked in this order, and anything that is not an asset, file or content uri is opened
        // as a URL; a malformed one throws MalformedURLException, an IOException. Example: folder
        // audio and uri x.mp3 open the asset audio/x.mp3, while a null or empty folder opens
        // x.mp3.
        if (item.isAsset())
            return getAssets().open(assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + item.uri : item.uri);
        if (item.isFile()) return new FileInputStream(item.uri);
        if (item.isContent()) return getContentResolver().openInputStream(Uri.parse(item.uri));
        return new URL(item.uri).openStream();
    }
}
