/*
 * Runs as an InfoLoadTask. doInBackground opens the first source with MediaMetadataRetriever and
 * returns its artist, album and year tags, and onPostExecute routes the outcome. A failure while
 * reading sets the failed flag, which onPostExecute checks before anything else. detailsListener
 * and failureHandler are read only in onPostExecute.
 */
package com.ixlerel.dev7665.app175074;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a stream URL or an asset file. The tags go to the details listener the
 * caller sets, else an empty TrackInfo to the callback; a source that cannot be read runs the
 * failure handler, else cancels.
 */
public class StreamInfoTask extends InfoLoadTask<Object, TrackDetails> {
    TrackDetailsListener detailsListener;
    Runnable failureHandler;
    /**
     * Written on the worker thread and read on the thread that runs onPostExecute; volatile makes
     * the write visible there.
     */
    private volatile boolean failed;

    public StreamInfoTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackDetails doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (sources[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) sources[0];
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                retriever.setDataSource((String) sources[0], new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A source with none of the three tags gives null, which a details listener receives
            // as "no tags".
            if (artist == null && album == null && year == null) {
                return null;
            }
            TrackDetails details = new TrackDetails();
            // Once at least one tag exists, missing ones become "", e.g. an artist alone gives
            // album "" and year "".
            details.artist = artist != null ? artist : "";
            details.album = album != null ? album : "";
            details.year = year != null ? year : "";
            return details;
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                // release may itself throw; that exception is swallowed so it cannot replace the
                // result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        if (failed) {
            if (failureHandler != null) {
                failureHandler.run();
            } else {
                callback.onCancelled();
            }
        } else if (detailsListener != null) {
            detailsListener.onTrackDetails(details);
        } else {
            callback.onPostExecute(TrackInfo.empty());
        }
    }
}
