package com.ixlerel.dev7665.app175074;

/**
 * The tags of an audio file.
 */
public class TrackDetails {
    /**
     * StreamInfoTask fills absent tags with "", never null.
     */
    public String artist;
    public String album;
    public String year;
}
