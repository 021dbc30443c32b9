/*
 * Base class for these fetches. Its progress type is Void, so no progress is published, and
 * subclasses fix the input and result types.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.os.AsyncTask;

/**
 * A background fetch of what the track-info dialog shows: a live stream's status or a file's
 * tags. The screen keeps the running one so that the progress dialog's cancel can stop it with
 * cancel(true); a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told on the main thread when a fetch ends; TrackMetadata.empty() when there is no stream info. */
    public interface Listener {
        void onTrackInfoLoaded(TrackMetadata metadata);
    }
}
