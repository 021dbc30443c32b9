/*
 * Background task that reads the artist, album and year tags from an audio source and reports
 * them. doInBackground gives the first parameter to the subclass's setDataSource, reads the three
 * keys, and releases the retriever on every path. onPostExecute then delivers the result to the
 * TrackInfoCallback if one was given, or else to the Listener.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an audio file's artist, album and year with MediaMetadataRetriever. The subclasses say
 * where the audio is.
 */
abstract class TagReadTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final Listener listener;
    private final TrackInfoCallback callback;

    /** Reports to whichever of the two is not null. */
    TagReadTask(Listener listener, TrackInfoCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /** Points the retriever at the audio; throws a RuntimeException when it cannot be opened. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is read; any others are ignored.
            setDataSource(retriever, sources[0]);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A source with none of the three tags gives null, the same result as a failure.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Frees the retriever's native resources whether the reading succeeded or not.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    /**
     * A plain listener gets TrackMetadata.empty(): a file's tags are no stream status, so it only
     * learns that the fetch ended.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback wins; the listener is used only when callback is null.
        if (callback != null) {
            callback.onTrackInfoReady(info);
        } else {
            listener.onTrackInfoLoaded(TrackMetadata.empty());
        }
    }
}
