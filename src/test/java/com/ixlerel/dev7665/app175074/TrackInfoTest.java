/*
 * Runs a local HttpServer that serves a station status page and fakes media tags through
 * Robolectric's metadata retriever. It then opens the track info dialog from the row context menu
 * (group 6) to check which fields show for tagged assets, plain streams, unreadable streams and
 * live stations. The last test feeds raw status text to TrackInfoFetcher.parse directly. Each test
 * starts its own server in setup and stops it afterwards.
 */
package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TrackInfoTest {
    private Host host;
    private HttpServer server;
    /**
     * Counts requests to the status page so the live test can check it was fetched only once.
     */
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    private String station;
    private Audioplayer_1581929743_ad61541703 activity;

    @Before
    public void serveStations() throws Exception {
        host = new Host();
        // Port 0 lets the system pick a free port, which is read back into station.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            // The live test reads this body as 12 listeners, status 1 (online), peak 40, max 100,
            // 33 shown as the "of" figure, 128 kbps, and everything after the sixth comma, "Artist
            // - Song, live", as the song title.
            byte[] body = "<html><body>12,1,40,100,33,128,Artist - Song, live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        station = "http://127.0.0.1:" + server.getAddress().getPort();
        // Asset file descriptors become data sources keyed "asset@" plus their offset, so tags can
        // be registered under the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void open(String[] uris, String[] types) throws Exception {
        host.writePlaylist(uris, types);
        activity = host.openPlayer().get();
    }

    /**
     * Chooses "Track info" on a row and returns the info dialog, or null when none opens.
     */
    private Dialog trackInfo(int position) {
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown instanceof AlertDialog && shown.isShowing()) {
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            // Robolectric prepares a managed dialog only when it creates it; Android prepares it
            // at every showDialog. Removing the closed one gets the same preparation here.
            activity.removeDialog(2);
        }
        // Cleared so the latest dialog can only be one shown by this menu choice.
        ShadowDialog.reset();
        activity.onContextItemSelected(Host.contextMenuItem(activity, position, 6));
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a title view counts as the info dialog; an outcome that shows
        // just a toast returns null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A field that is not visible gives null, so assertNull means the dialog hides that field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetWithTagsShowsArtistAlbumAndYear() throws Exception {
        // Reads the asset's start offset to build the same "asset@" key the descriptor transform
        // produces.
        AssetFileDescriptor fd = host.app.getAssets().openFd("tone.wav");
        long offset = fd.getStartOffset();
        fd.close();
        DataSource tone = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // chime.wav has no tags registered, so its dialog hides artist and year.
        open(new String[]{"tone.wav", "chime.wav"}, new String[]{"file", "file"});

        Dialog dialog = trackInfo(0);
        assertEquals("Track 0", shown(dialog, R.id.title_text));
        assertEquals("Ann", shown(dialog, R.id.artist_text));
        assertEquals("Tones", shown(dialog, R.id.album_text));
        assertEquals("2020", shown(dialog, R.id.year_text));
        // With no other text, the description repeats the title.
        assertEquals("Track 0", shown(dialog, R.id.description_text));

        dialog = trackInfo(1);
        assertEquals("Track 1", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.year_text));
        assertEquals("Track 1", shown(dialog, R.id.description_text));
    }

    @Test
    public void aScreenRecreatedWhileAnAssetsInfoLoadsAsksForItAgain() throws Exception {
        host.writePlaylist(new String[]{"tone.wav"}, new String[]{"file"});
        ActivityController<Audioplayer_1581929743_ad61541703> screen = host.openPlayer();
        // Info is requested but the screen is recreated before it arrives.
        screen.get().onContextItemSelected(Host.contextMenuItem(screen.get(), 0, 6));
        // recreated before the info arrives; Android shows the saved dialog again while the new
        // screen's list is still loading
        screen.recreate();
        activity = screen.get();
        // After settling, the recreated screen fills in the title, so it asked for the info again.
        activity.showDialog(3);
        host.settle();
        assertEquals("Track 0", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aStreamWithoutTagsShowsTitleAndDescriptionAndAnUnreadableOneTheToast() throws Exception {
        // Reading tags from bad.mp3 throws, so its info choice shows a toast and no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(station + "/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        open(new String[]{station + "/plain.mp3", station + "/bad.mp3"}, new String[]{"stream", "stream"});

        Dialog dialog = trackInfo(0);
        assertEquals("Track 0", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.shoutcast_text));

        assertNull(trackInfo(1));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamShowsItsStationStatusAndAFailedPageIsNotAskedAgain() throws Exception {
        // The first live track is served by the local server; the second points at port 1, whose
        // status page cannot be read.
        open(new String[]{station + "/live", "http://127.0.0.1:1/live"}, new String[]{"live", "live"});

        Dialog dialog = trackInfo(0);
        String newline = System.getProperty("line.separator");
        // The title shows the track title, a blank line, then the song title from the status page,
        // joined with the platform line separator.
        assertEquals("Track 0" + newline + newline + "Artist - Song, live", shown(dialog, R.id.title_text));
        assertEquals("Station is online" + newline + "Listeners: 12 of 33" + newline + "Peak listeners: 40"
                + newline + "Max listeners: 100" + newline + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        // Opening the dialog fetched the status page exactly once.
        assertEquals(1, statusPageRequests.get());

        dialog = trackInfo(1);
        assertEquals("Track 1", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        // The failed status URL is remembered, and asking again for that row starts no load task,
        // so the page is not requested a second time.
        assertEquals("http://127.0.0.1:1/live", activity.lastBadHtml);
        dialog = trackInfo(1);
        assertEquals("Track 1", shown(dialog, R.id.title_text));
        assertTrue(activity.infoLoadTask == null);
    }

    @Test
    public void statusPagesAreParsedOrRefused() {
        // The second field, 0, means offline and the sixth gives bitrate 64; with nothing after
        // the last comma, the description is empty.
        TrackInfo info = TrackInfoFetcher.parse("0,0,5,50,7,64,");
        assertEquals(0, info.online);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getDescription());
        // Text that is not comma-separated numbers, such as an HTML error page or letters, parses
        // to null.
        assertNull(TrackInfoFetcher.parse("<html><body>Not found</body></html>"));
        assertNull(TrackInfoFetcher.parse("a,b,c,d,e,f,g"));
    }
}
