/*
 * Declares the callback that reports each cached track's state change, keyed by its URI.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * A part that keeps the audio cache and tells others about it.
 */
public interface CacheListener {

    /** Told of each state change of a cached track. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.State status);
    }
}
