package com.ixlerel.dev7665.app175074;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages. This is the Google Play build: neither the Amazon nor an alternate store.
 */
public final class MarketLauncher {
    private static final boolean AMAZON_BUILD = false;
    private static final boolean ALTERNATE_STORE_BUILD = false;

    private MarketLauncher() {
    }

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static boolean isAlternateStoreBuild() {
        return ALTERNATE_STORE_BUILD;
    }

    /**
     * The package after "id=" in a "details?id=..." sublink, "" when there is none.
     */
    public static String extractAppId(String sublink) {
        // Only "details?" sublinks carry an app id; null and anything else give "".
        if (sublink == null || !sublink.startsWith("details?")) {
            return "";
        }
        String appId = Uri.parse("market://" + sublink).getQueryParameter("id");
        return appId != null ? appId : "";
    }

    /**
     * The alternate store's URI for a sublink. This build is for no alternate store, so there is
     * none: "".
     */
    public static String getStoreUri(Context context, String sublink) {
        return "";
    }

    /**
     * Opens the store URI, else the web page, else shows a toast.
     */
    public static void openMarketLink(Context context, String uri, String webPath) {
        // The web path is tried only when no activity handles the store URI.
        if (!startView(context, uri) && !startView(context, webPath)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets a context that is not an activity start the view.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
