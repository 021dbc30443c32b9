/*
 * Keeps one static application context and queries ConnectivityManager for the active network on
 * every isConnected call. setContext must run before isConnected or getContext, which read that
 * field.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. It holds the application context, which
 * AudioCacheService hands it when it is created.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    /** Keeps the application context of context. */
    static void setContext(Context context) {
        // The application context lives as long as the process, so the static field keeps no
        // activity or service alive.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    /** The application context handed to setContext. */
    static Context getContext() {
        return context;
    }

    /** True when the system's active network is connected. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
