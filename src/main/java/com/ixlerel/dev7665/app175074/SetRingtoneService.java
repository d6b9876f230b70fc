package com.ixlerel.dev7665.app175074;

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
        Intent result;
        try {
            File target = copyTrack(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + target);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "SetRingtoneService.ERROR")
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is copied from folder/file; a stream from the audio cache's downloaded file, else
     * it is downloaded.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File target = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_"));
        File cached = item.isStream() ? new File(AudioCacheMap.EMPTY.getPath(item.uri)) : null;
        if (item.isStream() && !cached.exists()) {
            HttpDownloader.download(item.uri, target, "audio/*", null, new HttpDownloader.ProgressCallback() {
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
            return target;
        }
        InputStream in = cached != null ? new FileInputStream(cached)
                : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        return target;
    }
}
