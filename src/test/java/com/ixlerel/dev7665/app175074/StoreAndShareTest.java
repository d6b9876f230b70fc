package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StoreAndShareTest {

    /**
     * Pops the next activity started from the application; null when none was started.
     */
    private static Intent nextView() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Only activities that resolve start, and a browser is the only one that opens the page.
     */
    private static void onlyABrowserFor(String page) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Resolves only an ACTION_VIEW intent for exactly this URI, so the expected page text must
        // match what the launcher builds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
    }

    /**
     * The app's context, with another store sublink in its resources.
     */
    private static Context withSublink(final String sublink) {
        // Only getApplicationContext() returns the swapped resources, so the new sublink is seen
        // only where the launcher reads strings through the application context.
        final Context app = RuntimeEnvironment.getApplication();
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                // Every other string id falls through to the real resources.
                return id == R.string.Googleplay_1581930912_e7ab8fc1b5_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
    }

    @Test
    public void runIntentOpensTheStorePageElseTheWebPage() {
        Context app = RuntimeEnvironment.getApplication();
        new Googleplay_1581930912_e7ab8fc1b5().runIntent(app);
        assertEquals(Uri.parse("market://details?id=com.ixlerel.dev7665.app175074"), nextView().getData());

        String web = "http://play.google.com/store/apps/details?id=com.ixlerel.dev7665.app175074";
        onlyABrowserFor(web);
        new Googleplay_1581930912_e7ab8fc1b5().runIntent(app);
        assertEquals(Uri.parse(web), nextView().getData());

        // Only the earlier details page resolves now, so neither the market link nor the https
        // page for "dev?id=123" can open: nothing starts and a toast explains why.
        new Googleplay_1581930912_e7ab8fc1b5().runIntent(withSublink("dev?id=123"));
        assertNull(nextView());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sublinksMapToTheirWebPagesAndAppIds() {
        // Each pair is a sublink and its expected page: developer pages map to http, "dev" pages
        // to https, and search lives under /store/ rather than /store/apps/.
        String[][] cases = {
                {"developer?id=Maker", "http://play.google.com/store/apps/developer?id=Maker"},
                {"dev?id=123", "https://play.google.com/store/apps/dev?id=123"},
                {"search?q=audio", "http://play.google.com/store/search?q=audio"}};
        for (String[] sublink : cases) {
            onlyABrowserFor(sublink[1]);
            new Googleplay_1581930912_e7ab8fc1b5().runIntent(withSublink(sublink[0]));
            assertEquals(Uri.parse(sublink[1]), nextView().getData());
        }
        // The id is taken only from a details sublink and stops at "&"; other sublinks, or a
        // details sublink without an id, give "".
        assertEquals("a.b", MarketLauncher.extractAppId("details?id=a.b&hl=en"));
        assertEquals("", MarketLauncher.extractAppId("developer?id=Maker"));
        assertEquals("", MarketLauncher.extractAppId("details?hl=en"));
    }

    @Test
    public void shareSendsTheListeningToText() {
        // Every media source reports a 5000 ms duration and no preparation delay, so the selected
        // row can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Host host = new Host();
        Audioplayer_1581929743_ad61541703 activity = host.openPlayer().get();

        // Before any track plays, the share item sends the plain "Listening to Audio Player" text.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares that row directly, giving its title followed by its URI.
        activity.onContextItemSelected(Host.contextMenuItem(activity, 1, 4));
        assertEquals("Listening to Sample stream https://audio.example.com/stream/sample.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // After row 1 is clicked and the screen settles, the options share uses the current track
        // and gives the same text.
        activity.onItemClick(1);
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Sample stream https://audio.example.com/stream/sample.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
