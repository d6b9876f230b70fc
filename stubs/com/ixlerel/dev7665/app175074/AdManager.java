package com.ixlerel.dev7665.app175074;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it loads no ad and leaves the ad
 * container empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
