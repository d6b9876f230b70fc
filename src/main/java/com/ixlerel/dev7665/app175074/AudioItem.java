package com.ixlerel.dev7665.app175074;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an audio file in the app's assets, a stream URL, a live stream URL or
 * a playlist file that expansion replaces with the tracks it lists.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry the playlist arrays name in their track types.
     */
    public enum TrackType {
        /**
         * Matched by fromName case-insensitively, e.g. "stream" gives STREAM.
         */
        FILE, STREAM, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * A type name from the resource arrays or a saved playlist ("file", "stream", "live",
         * "playlist"); an unknown or missing name is a file.
         */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // A null name also gives FILE.
            return FILE;
        }
    }

    /**
     * Shared by every empty() call; its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return uri != null && uri.contains("://");
    }

    public boolean isStream() {
        return isStreamUri(uri);
    }

    /**
     * An http or https URL.
     */
    static boolean isStreamUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A file in the app's assets, found under the playlist's folder.
     */
    public boolean isAsset() {
        // A null or empty uri is neither an asset nor a URL.
        return !TextUtils.isEmpty(uri) && !hasUrl();
    }

    public boolean isSameAs(AudioItem other) {
        // Both uri and title must match; two nulls count as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track.
        return a == b || a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the reads in createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // type must not be null. Its name is read back with valueOf, so renaming a constant breaks
        // parcels already written.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these read title, description and uri in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
