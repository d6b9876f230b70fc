package com.ixlerel.dev7665.app175074;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: creates each service the app starts
 * (one instance per class) and hands it the start requests, connects bindService to the real
 * AudioService and AudioCacheService, and runs main-thread work while background threads finish.
 */
final class Host {
    /**
     * The services' receivers register on this context, so broadcasts reach the screen and the
     * tests through the same manager.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class: start requests and bind connections for a class must reach
     * the same object, or state set by one would be missing from the other.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Intent cacheIntent;
    /**
     * Shared by all services and never reset, so the first start gets 1 and later ones count up
     * across classes.
     */
    private int startId;

    Host() {
        // The broadcast manager is a static singleton that would keep the receivers of an earlier
        // test's services.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The player is bound with several actions; the cache with a plain intent.
        cacheIntent = new Intent(app, AudioCacheService.class);
        // The cache is matched by the whole intent, but the player by its component alone, so
        // every player bind action gets the same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The cast holds because each value is stored under its own class.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Built and created once; later calls return this object without calling onCreate
            // again.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Starts the player screen and runs it until it shows its list.
     */
    ActivityController<Audioplayer_1581929743_ad61541703> openPlayer() {
        ActivityController<Audioplayer_1581929743_ad61541703> controller =
                Robolectric.buildActivity(Audioplayer_1581929743_ad61541703.class).setup();
        settle();
        // lets the list draw the rows the last update brought
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /**
     * Runs until the app has had nothing to do for a while.
     */
    void settle() {
        settleUntil(() -> false);
    }

    /**
     * Runs until the condition holds, or until the app has had nothing to do for a while.
     */
    void settleUntil(BooleanSupplier condition) {
        // Waits at most 15 s of wall time, so a screen that never goes quiet ends the wait instead
        // of hanging the test.
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        // Fifteen quiet rounds of about 20 ms each are roughly 300 ms with nothing started and
        // nothing queued on the main thread.
        while (quiet < 15 && !condition.getAsBoolean() && System.currentTimeMillis() < end) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric records each bindService intent as started too. The player's bind
                // intents are actions it handles; the cache's, without an action, is no start.
                if (intent.filterEquals(cacheIntent)) {
                    continue;
                }
                try {
                    // Every start goes to the single instance from service(), which is created on
                    // its first start.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Any work in a round starts the quiet count again from zero.
            quiet = busy ? 0 : quiet + 1;
            try {
                // Real threads get time to post their results before the next round looks again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The item of the given group in the context menu that a long press on the screen's row
     * opens; null when the menu offers none.
     */
    static MenuItem contextMenuItem(Audioplayer_1581929743_ad61541703 activity, int position, int group) {
        // The index counts rows that are currently laid out, so it is an adapter position only
        // while the first row is on screen.
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Writes the player screen's playlist file, which its next start loads instead of expanding
     * the resource playlist: one track per URI, titled "Track n", with the given types.
     */
    void writePlaylist(String[] uris, String[] types) throws IOException {
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            // Titles count from zero, so the first track is "Track 0".
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.storageKey = "Audioplayer_1581929743_ad61541703/playlist_1";
        // The titles are also passed as the descriptions.
        Playlist playlist = builder.addTracks(uris, titles, titles, types).build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audioplayer_1581929743_ad61541703_playlist.json");
    }
}
