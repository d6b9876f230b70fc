package com.ixlerel.dev7665.app175074;

/**
 * StreamInfoTask calls it only when its source could be read.
 */
public interface TrackDetailsListener {
    /**
     * The tags read from a track; null when it has none.
     */
    void onTrackDetails(TrackDetails details);
}
