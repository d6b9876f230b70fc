/*
 * Work runs on the IntentService worker thread, one intent at a time. The extras give the track,
 * its asset folder and the sound kind. The kind picks the public folder and the MediaStore flags.
 * openTrack supplies the bytes, and copy writes them into the new MediaStore entry before that
 * entry is made the default. From Android Q on, MediaStore creates the file under RELATIVE_PATH
 * and hands out its stream; before Q, the file is written straight into the public directory and
 * its DATA path is registered.
 */
package com.ixlerel.dev7665.app175074;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore and makes it the default sound of its kind (RINGTONE_TYPE 1, 2 or 4, the
 * RingtoneManager types). Reports RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev7665.app175074.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms; any other value, the
        // TYPE_RINGTONE default included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment with every character other than a letter,
        // digit, dot, underscore or hyphen turned into '_', e.g. ".../My Song!.mp3" gives
        // "My_Song_.mp3".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // A name with no known extension makes getMimeTypeFromExtension return null, and
        // audio/mpeg is stored instead.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag that matches type is true; for a type outside the three, all three flags
        // are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Intent result;
        try {
            InputStream in = openTrack(item, folder, name);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                out = new FileOutputStream(target);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            copy(in, out);
            // On Q and later, a null uri has already made copy throw on its null stream; before Q,
            // the file is already written by the time a null uri is found here.
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null", so the extra
            // always holds a string.
            result = new Intent(PREFIX + "SetRingtoneService.ERROR")
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from folder/file; a stream from the audio cache's downloaded file, else
     * it is downloaded first.
     */
    private InputStream openTrack(AudioItem item, String folder, String name) throws IOException {
        // An asset path is folder/uri when folder is non-empty, else uri alone, e.g. folder
        // "audio" and uri "a.mp3" give "audio/a.mp3".
        if (!item.isStream()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILENAME);
        // Both cases, no registered cache map and no downloaded copy of this uri, fall through to
        // a fresh download.
        String downloaded = cache != null ? cache.getDownloadedPath(item.uri) : null;
        File file;
        if (downloaded != null) {
            file = new File(downloaded);
        } else {
            // The download goes into the app cache directory under the same cleaned name the
            // ringtone file gets.
            file = new File(getCacheDir(), name);
            // The callback asks for a 64 KiB buffer, answers false to every progress report and
            // discards the total size.
            HttpDownloader.download(item.uri, file, "audio/*", null, new HttpDownloader.ProgressCallback() {
                @Override
                public int getBufferSize() {
                    return 64 * 1024;
                }

                @Override
                public boolean onProgress(long bytesSoFar) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }
            });
        }
        return new FileInputStream(file);
    }

    /**
     * The null-output check sits inside the try, so the finally still closes the input. The output
     * is closed too whenever it exists, even when a read or write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            if (out == null) {
                throw new IOException("No file to write the sound to");
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
