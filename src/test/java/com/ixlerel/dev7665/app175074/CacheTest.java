/*
 * Robolectric tests of the audio cache. A local HTTP server serves three 20000-byte tracks: one
 * labelled as an HTML page and one that stalls after its first 1000 bytes. The player is opened on
 * a three-stream playlist, and context-menu choices on its rows drive downloads, cancels and
 * deletes. The tests then check AudioCacheService's items, files, notification and saved cache
 * file. Other tests start FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * directly and collect their local broadcasts in heard until a final result arrives.
 */
package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CacheTest {
    private static final String PREFIX = "com.ixlerel.dev7665.app175074.";
    /**
     * Row positions, in the same order as uris and as the playlist that open writes.
     */
    private static final int SONG = 0;
    private static final int PAGE = 1;
    private static final int SLOW = 2;
    private Host host;
    private HttpServer server;
    /**
     * Holds the /slow response after its first 1000 bytes until a test or stopServer counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String[] uris;
    private Audioplayer_1581929743_ad61541703 activity;

    @Before
    public void serveAndOpen() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every response declares 20000 bytes and sends 1000 and then 19000 zero bytes, so a
            // complete download is exactly 20000 bytes long.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                if (path.startsWith("/slow")) {
                    // Waits at most 10 seconds, so an unreleased slow response still ends.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[19000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        uris = new String[]{base + "/song.mp3", base + "/page.mp3", base + "/slow.mp3"};
        // Every media source reports a 5000 ms duration to the shadow MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new Host();
    }

    @After
    public void stopServer() {
        // Lets a held /slow handler go on before the server stops, which it does with no grace
        // delay.
        release.countDown();
        server.stop(0);
    }

    private void open() throws Exception {
        host.writePlaylist(uris, new String[]{"stream", "stream", "stream"});
        activity = host.openPlayer().get();
    }

    /**
     * The menu item's id carries the row position and its group the action; the tests use groups
     * 11, 12, 13 and 19.
     */
    private void choose(int position, int group) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadFetchesTheStreamIntoTheCacheAndSavesIt() throws Exception {
        open();
        choose(SONG, 12);

        CacheItem item = cache().getItem(uris[SONG]);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.present);
        assertEquals(20000, new File(cache().getDirectory(), item.fileName).length());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Reading audio_cache.dat back with AudioCacheLoader shows the download was also written
        // to disk, not only kept in the service.
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        assertTrue(AudioCacheLoader.read(saved).getItem(uris[SONG]).present);

        // already on disk: nothing is downloaded, so the service stays out of the foreground
        assertTrue(cache().download(uris[SONG]));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() throws Exception {
        open();
        choose(SONG, 11);

        AudioService player = host.service(AudioService.class);
        // This test's name says group 11 both downloads and plays, so the player is on the local
        // copy and isStreaming is false.
        assertTrue(player.isPlaying());
        assertEquals("Track 0", player.getTrackTitle());
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelMidDownloadLeavesCancelledAndNoFile() throws Exception {
        open();
        choose(SLOW, 12);
        // The /slow response is held, so the item stays DOWNLOADING until the cancel; the release
        // afterwards lets the server handler finish.
        host.settleUntil(() -> cache().getItem(uris[SLOW]).state == CacheItem.CacheState.DOWNLOADING);
        choose(SLOW, 13);
        release.countDown();
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(uris[SLOW]).state);
        // The partial file at the item's path must be gone as well as the state set to CANCELLED.
        assertFalse(new File(cache().getPath(uris[SLOW])).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        open();
        choose(SONG, 12);
        File file = new File(cache().getPath(uris[SONG]));
        assertTrue(file.exists());

        // the file is local, so deleting it needs no network
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(SONG, 19);
        assertFalse(file.exists());
        assertFalse(cache().getItem(uris[SONG]).present);
        // A delete puts the item back to READY, not NONE, and clears present.
        assertEquals(CacheItem.CacheState.READY, cache().getItem(uris[SONG]).state);
    }

    @Test
    public void aWebPageOrNoNetworkIsNoDownload() throws Exception {
        open();
        // The /page response is labelled text/html, and the download of it ends in ERROR with no
        // file left.
        choose(PAGE, 12);
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(uris[PAGE]).state);
        assertFalse(new File(cache().getPath(uris[PAGE])).exists());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network, download refuses at once, and the menu choice leaves the state at NONE.
        assertFalse(cache().download(uris[SONG]));
        choose(SONG, 12);
        assertEquals(CacheItem.CacheState.NONE, cache().getItem(uris[SONG]).state);
    }

    @Test
    public void theScreensOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        own.setTempPath(uris[SONG], own.getTempPath(uris[SONG]));
        own.setDownloaded(uris[SONG], true);
        // The cache file named after the player activity is written before open, so the player
        // finds it on start and folds it into the shared cache.
        File ownFile = host.app.getFileStreamPath("Audioplayer_1581929743_ad61541703_cache.dat");
        AudioCacheSaver.write(own, ownFile);
        open();

        assertTrue(cache().getItem(uris[SONG]).present);
        assertFalse(ownFile.exists());
    }

    @Test
    public void entriesMadeBeforeACacheFileIsChosenAreKeptInIt() {
        // The entry is marked before any file is chosen; selectCache must carry it over.
        cache().setDownloaded(uris[SLOW], true);
        cache().selectCache("chosen.dat");
        assertTrue(cache().getItem(uris[SLOW]).present);
    }

    /**
     * Collects every broadcast heard by any receiver that listen registers; receivers stay
     * registered for the whole test.
     */
    private final List<Intent> heard = new ArrayList<>();

    private void listen(String service, String... results) {
        IntentFilter filter = new IntentFilter();
        for (String result : results) {
            // Actions look like PREFIX + "FileDownloader.broadcast.DOWNLOADED".
            filter.addAction(PREFIX + service + ".broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private Intent start(Class<? extends Service> service, String... extras) {
        Intent intent = new Intent(host.app, service);
        // extras must come in name, value pairs, and each name is stored under PREFIX + "extra.".
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(PREFIX + "extra." + extras[i], extras[i + 1]);
        }
        // Counting first makes the wait look only at broadcasts from this start, e.g. with 5 heard
        // it waits for a sixth or later.
        int before = heard.size();
        host.service(service).onStartCommand(intent, 0, 1);
        // Progress broadcasts keep the wait going; it stops on a final action, and NOT_FOUND also
        // matches FILE_NOT_FOUND.
        host.settleUntil(() -> heard.size() > before && heard.get(heard.size() - 1).getAction().matches(".*(DOWNLOADED|ERROR|SAVED|LOADED|NOT_FOUND)"));
        return heard.get(heard.size() - 1);
    }

    private static String result(Intent broadcast) {
        // The text after the last dot, e.g. "...FileDownloader.broadcast.PROGRESS" gives
        // "PROGRESS".
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    @Test
    public void fileDownloaderReportsDownloadingProgressAndDownloaded() throws Exception {
        listen("FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED");
        File target = new File(host.app.getFilesDir(), "song.mp3");
        Intent done = start(FileDownloader.class, "FROM_URI", uris[SONG], "TO_PATH", target.getPath(), "KEY", "k");

        assertEquals("DOWNLOADING", result(heard.get(0)));
        // The broadcast just before DOWNLOADED is the last progress report, which has counted all
        // 20000 bytes.
        Intent progress = heard.get(heard.size() - 2);
        assertEquals("PROGRESS", result(progress));
        assertEquals(20000, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(20000, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals("DOWNLOADED", result(done));
        assertEquals(target.getPath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("k", done.getStringExtra(PREFIX + "extra.KEY"));
        assertEquals(20000, target.length());

        // There is no TO_PATH extra, so the downloader rejects the request.
        Intent error = start(FileDownloader.class, "FROM_URI", uris[SONG]);
        assertEquals("ERROR", result(error));
        assertEquals("Invalid parameters", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        // a cancel with no extras cancels whatever runs
        host.service(FileDownloader.class).onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL"), 0, 2);
        host.settle();
        assertEquals("CANCELLED", result(heard.get(heard.size() - 1)));
    }

    @Test
    public void saverAndLoaderRoundTripAndABadFileIsAnError() throws Exception {
        listen("AudioCacheSaver", "SAVED", "ERROR");
        listen("AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "ERROR");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        map.setTempPath(uris[SONG], map.getTempPath(uris[SONG]));
        map.setDownloaded(uris[SONG], true);
        // The saver writes the map registered under round.dat; unregistering it afterwards means
        // the map seen after LOADED comes from the file.
        AudioCacheService.registerCache("round.dat", map);
        assertEquals("SAVED", result(start(AudioCacheSaver.class, "FILENAME", "round.dat")));
        AudioCacheService.registerCache("round.dat", null);

        assertEquals("LOADED", result(start(AudioCacheLoader.class, "FILENAME", "round.dat")));
        CacheItem item = AudioCacheService.getCache("round.dat").getItem(uris[SONG]);
        assertTrue(item.present);
        assertEquals(map.getItem(uris[SONG]).fileName, item.fileName);

        assertEquals("FILE_NOT_FOUND", result(start(AudioCacheLoader.class, "FILENAME", "none.dat")));
        // No map was registered under none.dat in this test, and the saver reports ERROR for it.
        assertEquals("ERROR", result(start(AudioCacheSaver.class, "FILENAME", "none.dat")));
        try (OutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        assertEquals("ERROR", result(start(AudioCacheLoader.class, "FILENAME", "bad.dat")));
        // A file that fails to parse leaves no map registered under its name.
        assertNull(AudioCacheService.getCache("bad.dat"));
    }

    @Test
    public void updaterMarksTheDownloadInItsFileAndEchoesTheExtras() throws Exception {
        listen("AudioCacheUpdater", "SAVED", "ERROR");
        // The updater is given a cache file other than the shared one, and the entry is checked by
        // reading that file directly.
        Intent saved = start(AudioCacheUpdater.class, "AUDIO_CACHE_FILENAME", "other.dat", "KEY", uris[SONG], "PATH", "/x/song.mp3");

        assertEquals("SAVED", result(saved));
        assertEquals(uris[SONG], saved.getStringExtra(PREFIX + "extra.KEY"));
        CacheItem item = AudioCacheLoader.read(host.app.getFileStreamPath("other.dat")).getItem(uris[SONG]);
        assertTrue(item.present);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }
}
