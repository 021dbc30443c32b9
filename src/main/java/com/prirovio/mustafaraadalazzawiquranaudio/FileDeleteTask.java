/*
 * Deletes the given paths on a background thread and hands one combined result to the listener on
 * the main thread.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether all of
 * them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told the result of the delete. */
    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails; the result
            // is true only when all were deleted, and true for no paths.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
