package com.ixlerel.dev7665.app175074;

/**
 * Fetches a live stream's station status. The result goes to the listener the caller sets, else
 * to the callback; failures are told to the listener.
 */
public class IcecastInfoTask extends InfoLoadTask<String, TrackInfo> {
    TrackInfoFetcher.Listener listener;

    public IcecastInfoTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return new TrackInfoFetcher(listener).fetch(uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // The listener must be set before execute(). Once set, it takes the result and the
        // callback never sees it.
        if (listener != null) {
            listener.onTrackInfo(result);
        } else {
            callback.onPostExecute(result);
        }
    }
}
