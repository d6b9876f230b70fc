/*
 * Answers connectivity questions from the active network's NetworkInfo, reached through the
 * current application's ConnectivityManager. When there is no application, no manager or no active
 * network, every check returns false.
 */
package com.ixlerel.dev7665.app175074;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from its ConnectivityManager through the application context.
 */
public final class NetworkState {
    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = context == null ? null :
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        // Unlike isConnected(), this also counts a network that is still connecting.
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // A connected network of any other type, such as mobile data, gives false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
