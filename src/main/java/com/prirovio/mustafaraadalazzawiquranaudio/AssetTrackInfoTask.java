/*
 * Feeds an asset's audio to TagReadTask's metadata reading. It answers through whichever of
 * Listener or TrackInfoCallback it was built with, and the other is passed on as null.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, started with its opened descriptor,
 * which it closes.
 */
public class AssetTrackInfoTask extends TagReadTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener, null);
    }

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        try {
            // The offset and length pick this asset's bytes out of the file the descriptor opens,
            // which may hold more than this one asset.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // The retriever keeps its own copy of the descriptor.
            try {
                asset.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
