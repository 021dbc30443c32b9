/*
 * Progress and outcome values for three jobs on the saved playlist: loading, expanding and saving.
 * FRESH, STALE and NOT_FOUND are outcomes of loading.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * What Audio295632_PlaylistManager is doing or last did with the saved playlist. It stores the
 * name in shared prefs and sends it with its broadcasts.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    /** Loaded a saved playlist younger than the maximum age. */
    FRESH,
    /** The saved playlist is older than the maximum age, so it was not used. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
