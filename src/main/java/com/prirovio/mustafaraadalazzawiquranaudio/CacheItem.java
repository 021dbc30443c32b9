/*
 * Holds one track's cache record as plain mutable fields, keyed by the final fileName. The copy
 * constructor gives a separate record whose fields can change without touching the source, and
 * empty() hands out one shared instance in place of a missing track.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * What the audio cache knows of one track: its download, its play state and the position it was
 * left at.
 */
public class CacheItem {

    /**
     * The state of a track in the cache: its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
     * ERROR) or its playback (PLAYING, STREAMING, PAUSED, STOPPED); READY when a cached file is at
     * hand or was deleted, NONE when nothing is known.
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Built once at class load; every empty() call returns this same object rather than a new one.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The address of the track, the key it is kept under. */
    public final String fileName;
    /** The local file the track is downloaded to, or "". */
    public String path = "";
    /** The file name made for the track's download by createTempPath, or "". */
    public String tempPath = "";
    /**
     * Stays NONE until some caller sets a download or playback state.
     */
    public State state = State.NONE;
    /** True while the downloaded file is kept: a pinned item is cached and never dropped. */
    public boolean pinned;
    /** The position (ms) the track was left at. */
    public int index;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** A copy of other. */
    CacheItem(CacheItem other) {
        // fileName is final, so it can only be set through the other constructor, before the
        // remaining fields are copied.
        this(other.fileName);
        path = other.path;
        tempPath = other.tempPath;
        state = other.state;
        pinned = other.pinned;
        index = other.index;
    }

    /** The shared item that stands for no track. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
