/*
 * Exercises the two playlist manager services and Playlist expansion. A local broadcast receiver
 * records each manager broadcast as a short string, and the tests compare these sequences. send
 * starts a manager directly with an explicit intent and the app's resource arrays, then settles so
 * that Host delivers the request. The cases cover expanding on first start, then loading until the
 * saved file is old; the refresh spinner; error and cancel statuses; the second manager's separate
 * file and status; and expanding .pls and .m3u lists fetched from a local HTTP server.
 */
package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    /**
     * Each action string is one of these prefixes plus "action.NAME" for requests or
     * "broadcast.NAME" for replies. Both managers share the extra-name prefix.
     */
    private static final String PM1 = "com.ixlerel.dev7665.app175074.Audioplayer_1581929743_ad61541703.PlaylistManager.";
    private static final String PM2 = "com.ixlerel.dev7665.app175074.Audioplayer_1581927605_8faca3a6fc.PlaylistManager.";
    private static final String EXTRA = "com.ixlerel.dev7665.app175074.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1581929743_ad61541703_playlist.json";
    private Host host;
    /**
     * The receiver fills this on the main thread. start() empties it, so that each assertion sees
     * only the broadcasts since then.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // One receiver listens for all five broadcast names from both managers, so a single list
        // shows their order across managers.
        for (String prefix : new String[]{PM1, PM2}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match. Intents with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only the text after the last dot is kept. For example, a first-manager
                // PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND". The same broadcast from the second manager gets
                // a "2:" prefix.
                events.add((action.startsWith(PM2) ? "2:" : "") + action.substring(action.lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audioplayer_1581929743_ad61541703> start() {
        events.clear();
        return host.openPlayer();
    }

    private void stop(ActivityController<Audioplayer_1581929743_ad61541703> controller) {
        controller.pause().stop().destroy();
        // Settling after teardown lets any work that destroying the screen starts finish before
        // the next start.
        host.settle();
    }

    private int rows(ActivityController<Audioplayer_1581929743_ad61541703> controller) {
        return ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private void send(String action, String... extras) {
        Intent intent = new Intent(action);
        // The explicit class is chosen by prefix. Any action not under PM1 goes to the second
        // manager.
        intent.setClassName(host.app, action.startsWith(PM1)
                ? Audioplayer_1581929743_ad61541703_PlaylistManager.class.getName()
                : Audioplayer_1581927605_8faca3a6fc_PlaylistManager.class.getName());
        // Extras are given as name/value pairs, so the count must be even. Each name gets the
        // shared extra prefix.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // Every request carries the same four resource arrays and asks the manager to save after
        // expanding.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1581929743_ad61541703_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1581929743_ad61541703_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581929743_ad61541703_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1581929743_ad61541703_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Host.settle takes the started intent from the shadow application and calls the manager's
        // onStartCommand with it.
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoadUntilTheFileIsStale() {
        ActivityController<Audioplayer_1581929743_ad61541703> first = start();
        // No file exists on the first start, so loading reports NOT_FOUND. The list is then
        // expanded from resources and saved.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(5, rows(first));
        stop(first);
        File file = host.app.getFileStreamPath(FILE);
        assertTrue(file.exists());

        ActivityController<Audioplayer_1581929743_ad61541703> second = start();
        // After a successful save, the first manager's stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1581929743_ad61541703_PlaylistManager.readStatus(host.app));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events.toString());
        assertEquals(5, rows(second));
        stop(second);

        // The file is backdated 25 h (90,000,000 ms). The next start treats it as STALE and
        // expands again instead of loading.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        ActivityController<Audioplayer_1581929743_ad61541703> third = start();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(5, rows(third));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() {
        ActivityController<Audioplayer_1581929743_ad61541703> screen = start();
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        events.clear();
        // Selecting refresh expands the item's action view at once. Only after the expand and save
        // broadcasts does it collapse.
        screen.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelAndMissingFileNamesEndInTheirStatuses() {
        // With no current playlist, each request reports its own ERROR status: LOAD and SAVE
        // without a file name, and EXPAND with one.
        Audioplayer_1581929743_ad61541703_PlaylistManager.setCurrentPlaylist(null);
        send(PM1 + "action.LOAD");
        send(PM1 + "action.SAVE");
        send(PM1 + "action.EXPAND", "FILENAME", FILE);
        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_SAVING, ERROR ERROR_EXPANDING]", events.toString());

        events.clear();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
        seed.storageKey = "cancelled";
        Audioplayer_1581929743_ad61541703_PlaylistManager.setCurrentPlaylist(seed.build());
        // CANCEL itself records no event. The LOAD and EXPAND that follow report CANCELLED
        // statuses, while the SAVE case is not exercised here.
        send(PM1 + "action.CANCEL");
        send(PM1 + "action.LOAD", "FILENAME", FILE);
        send(PM1 + "action.EXPAND", "FILENAME", FILE);
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", events.toString());
    }

    @Test
    public void theSecondManagerExpandsSavesAndLoadsThroughItsOwnIntentsAndFile() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
        seed.storageKey = "second";
        // The second manager is seeded through its own setter. Expanding into second.json hands
        // all five tracks to AudioService.
        Audioplayer_1581927605_8faca3a6fc_PlaylistManager.setLoadedPlaylist(seed.build());
        send(PM2 + "action.EXPAND", "FILENAME", "second.json");
        assertEquals(5, host.service(AudioService.class).getPlaylist().size());
        send(PM2 + "action.LOAD", "FILENAME", "second.json");
        send(PM2 + "action.SAVE");
        // The SAVE request carries no file name and ends in ERROR_SAVING, after the expand, save
        // and load succeeded.
        assertEquals("[2:PLAYLIST_EXPANDED, 2:PLAYLIST_SAVED, 2:PLAYLIST_LOADED, 2:ERROR ERROR_SAVING]", events.toString());
        assertTrue(host.app.getFileStreamPath("second.json").exists());
        // The first manager's file is never written by the second manager's requests.
        assertFalse(host.app.getFileStreamPath(FILE).exists());
        Playlist loaded = Audioplayer_1581927605_8faca3a6fc_PlaylistManager.getLoadedPlaylist();
        // The loaded list keeps the storageKey given to the seed as its id, and row 4 is still
        // Beep.
        assertEquals("second", loaded.playlistId);
        assertEquals("Beep", loaded.getItem(4).title);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1581927605_8faca3a6fc_PlaylistManager.readStatus(host.app));
        // The two managers keep separate statuses, so the first stays UNKNOWN while the second
        // reads ERROR_SAVING.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1581929743_ad61541703_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void theFirstManagerHandsTheExpandedListToThePlayer() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
        seed.storageKey = "expanded";
        Audioplayer_1581929743_ad61541703_PlaylistManager.setCurrentPlaylist(seed.build());
        // An empty file name still gets the expanded list to the player.
        send(PM1 + "action.EXPAND", "FILENAME", "");
        assertEquals(5, host.service(AudioService.class).getPlaylist().size());
    }

    @Test
    public void playlistFilesOverHttpAreReadAsPlsAndM3u() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith(".pls") && !path.endsWith(".m3u")) {
                // A length of -1 sends the 404 with no body. The "missing" entry ends up here.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The .pls body has two entries: a relative one with a title, and an absolute one
            // without a title. The .m3u body has one titled entry with a relative path.
            String body = path.endsWith(".pls")
                    ? "[playlist]\nFile1=one.mp3\nTitle1=One\nFile2=http://127.0.0.1/two.mp3\nNumberOfEntries=2\n"
                    : "#EXTM3U\n#EXTINF:3,Three\nsub/three.mp3\n";
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            Playlist list = new Playlist.PlaylistExpander("id", "name").addTracks(
                    new String[]{base + "a.pls", "tone.wav", base + "b.m3u", base + "missing"},
                    new String[]{"A", "Tone", "B", "Missing"}, new String[]{"from a", "", "from b", ""},
                    new String[]{"playlist", "file", "playlist", "playlist"}).build();
            // a.pls gives 2 tracks, tone.wav stays as 1, b.m3u gives 1, and the 404 list gives
            // none: 4 in all.
            assertEquals(4, list.size());
            // Relative entries resolve against the list URL's directory, and the source row's
            // description carries over. An entry without a title takes its file name, as
            // "two.mp3".
            assertEquals(base + "one.mp3", list.getTrackUri(0));
            assertEquals("One", list.getItem(0).title);
            assertEquals("from a", list.getItem(0).description);
            assertEquals("two.mp3", list.getItem(1).title);
            assertEquals("tone.wav", list.getTrackUri(2));
            // Index 3 comes from b.m3u: its relative path is resolved, its EXTINF title is used,
            // and it counts as a stream.
            assertEquals(base + "sub/three.mp3", list.getTrackUri(3));
            assertEquals("Three", list.getItem(3).title);
            assertTrue(list.getItem(3).isStream());
        } finally {
            // A delay of 0 stops the server at once, whether or not the assertions passed.
            server.stop(0);
        }
    }
}
