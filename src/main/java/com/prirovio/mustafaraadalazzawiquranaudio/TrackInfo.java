/*
 * An immutable holder for three tag strings read from an audio file, handed to a
 * TrackInfoCallback.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * The tags of an audio file; each is null when the file lacks it.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
