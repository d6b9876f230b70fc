package com.ixlerel.dev7665.app175074;

/**
 * A live station's status as its SHOUTcast status page gives it.
 */
public class TrackInfo {
    /**
     * Shared by every empty() caller, so its fields must never be written.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String song = "";

    /**
     * The "no information" value, compared by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when unknown.
     */
    public String getDescription() {
        return song;
    }
}
