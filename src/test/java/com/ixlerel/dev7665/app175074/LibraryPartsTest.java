/*
 * Checks three pieces of app code apart from the player logic: how ColumnGridLayoutManager sets
 * its span count once laid out on two screen configurations, that DetachingRecyclerView lets go of
 * its adapter when it is removed from its parent, and which decode format Glide ends up with.
 * spansAfterLayout builds the same 800 px list for both span tests, so only their Config
 * qualifiers differ.
 */
package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * An 800 px wide list of three default spans, laid out on the screen the test runs on.
     */
    private int spansAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layout);
        FrameLayout frame = new FrameLayout(activity);
        // The width is fixed, so the span count after layout depends only on the screen the
        // qualifiers describe.
        frame.addView(list, new FrameLayout.LayoutParams(800, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Attached before its first layout, the list has no width yet.
        assertEquals(3, layout.getSpanCount());
        // Running the queued main-thread work performs the first layout. Only then does the list
        // have a width from which the manager can derive a new span count.
        ShadowLooper.idleMainLooper();
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void onALargeScreenTheColumnWidthFollowsTheScreen() {
        // The screen gives 400 px columns; 800 px holds two of them.
        assertEquals(2, spansAfterLayout());
    }

    /**
     * A normal-size screen with the same 1200dp width is expected to keep the span count given to
     * the constructor, 3.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-land-mdpi")
    public void onASmallScreenTheDefaultSpansStay() {
        assertEquals(3, spansAfterLayout());
    }

    @Test
    public void aDetachedListDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // A one-item adapter is enough here. The test only checks that the reference is kept while
        // the list is attached and dropped after it is removed.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() throws Exception {
        // The activity is built but not set up. Glide.get is given it only as a context.
        Glide glide = Glide.get(Robolectric.buildActivity(Activity.class).get());
        // getDecodeFormat is not public, so it is reached by reflection and compared with the
        // format the test expects.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
