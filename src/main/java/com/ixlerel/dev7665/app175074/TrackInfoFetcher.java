package com.ixlerel.dev7665.app175074;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast station's status page, /7.html at the stream's host and port, whose body is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class TrackInfoFetcher {

    public interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onStatus(String streamUri, int code);
    }

    /**
     * The status page could not be reached.
     */
    static final int STATUS_UNREACHABLE = -1;
    /**
     * The page is not a status page.
     */
    static final int STATUS_NOT_A_STATUS_PAGE = -3;

    private final Listener listener;

    TrackInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    /**
     * The station's status, or TrackInfo.empty() after telling the listener why there is none.
     */
    TrackInfo fetch(String streamUri) {
        String body;
        try {
            URL stream = new URL(streamUri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Status pages are served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                body = Playlist.readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            report(streamUri, STATUS_UNREACHABLE);
            return TrackInfo.empty();
        }
        TrackInfo info = parse(body);
        if (info == null) {
            report(streamUri, STATUS_NOT_A_STATUS_PAGE);
            return TrackInfo.empty();
        }
        return info;
    }

    private void report(String streamUri, int code) {
        if (listener != null) {
            listener.onStatus(streamUri, code);
        }
    }

    /**
     * The status in a 7.html body, or null when the body is not one.
     */
    static TrackInfo parse(String body) {
        // Tags are stripped; the limit of 7 keeps commas of the song title in the last field:
        // "3,1,9,50,7,128,A, B" gives song "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        // Any non-numeric field among the first six means the body is not a status page.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, stream status, fills online; the fifth, unique listeners, fills
            // totalListeners.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.song = fields[6].trim();
        return info;
    }
}
