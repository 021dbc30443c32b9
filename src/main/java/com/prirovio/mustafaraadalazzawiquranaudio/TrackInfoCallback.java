/*
 * A single-method listener that receives a file's tags once reading ends.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Told on the main thread of an audio file's tags, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoReady(TrackInfo info);
}
