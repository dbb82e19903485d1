/*
 * onHandleIntent reads the item, folder and type extras and calls setSound. setSound builds the
 * media store values and opens the source stream through open, writing it either through the media
 * store (Q and later) or to a file. It then sets the sound as the default. Any IOException or
 * SecurityException on the way is caught in onHandleIntent, so the caller always receives exactly
 * one broadcast.
 */
package com.ixlevan.usaeasylistening;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies the asset or fetches the
 * file into the public Ringtones, Notifications or Alarms directory, enters it into the media store
 * and makes it the default sound of its type. Answers with the local broadcast RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast name shares this prefix. Senders and receivers must use these
     * constants for the names to match.
     */
    private static final String PREFIX = "com.ixlevan.usaeasylistening.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, which is also directoryOf's default.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // set stays false for a null item, a null insert or a caught exception, and all of these
        // give the ERROR broadcast.
        boolean set = false;
        if (item != null) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** @return true when the sound was set */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // The last path segment serves as the file name, the display name and the title fallback,
        // and it is the basis for the MIME guess. guessContentTypeFromName returns null for an
        // unknown extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three known types exactly one flag is true. Any other type leaves all three
        // false, though directoryOf still picks Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound;

        // The stream opens before any row or file exists, so a failed open leaves nothing behind.
        // Once it is open, the finally closes it on every path, including the early returns.
        InputStream in = open(item, folder);
        try {
            // Here the row is inserted first and the bytes are written through it. If the copy
            // fails, the row is deleted and the exception rethrown, which ends as ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store makes the file in the public directory
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
                sound = resolver.insert(table, values);
                if (sound == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(sound)) {
                    copy(in, out);
                } catch (IOException e) {
                    resolver.delete(sound, null, null);
                    throw e;
                }
            } else {
                // The result of mkdirs is ignored. A missing directory shows up as an IOException
                // from FileOutputStream, and that exception is caught in onHandleIntent.
                File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
                directory.mkdirs();
                File file = new File(directory, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                // a file set before under the same name keeps one row
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                sound = resolver.insert(table, values);
                if (sound == null) {
                    return false;
                }
            }
        } finally {
            in.close();
        }
        // The default is only set after the insert and the copy have both succeeded.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    /** @return the asset, in the playlist's folder, or the file at the item's URL */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path joins the folder and the URI. For example, folder "tracks" and URI
            // "a.mp3" give "tracks/a.mp3", while a null or empty folder uses the URI alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        // Connect and read each time out after 10 seconds. A timeout throws an IOException, which
        // is reported as ERROR.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection.getInputStream();
    }

    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. Neither stream is closed here, because the
     * callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
