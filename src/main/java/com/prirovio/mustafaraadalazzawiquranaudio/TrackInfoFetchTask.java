/*
 * A TagReadTask over String URLs that only supplies how the MediaMetadataRetriever gets its
 * source. Each constructor hands TagReadTask one receiver and null for the other.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file by its URL, started with the URL.
 */
public class TrackInfoFetchTask extends TagReadTask<String> {

    public TrackInfoFetchTask(Listener listener) {
        super(listener, null);
    }

    public TrackInfoFetchTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The overload that takes a header map is the one for network URLs; the map passed here is
        // empty.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
