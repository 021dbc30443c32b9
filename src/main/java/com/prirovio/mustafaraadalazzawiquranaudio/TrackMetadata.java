/*
 * An immutable value built from a status page's numbers and song title. The counts and the bitrate
 * are public fields, while the title is read only through summary(). empty() returns one shared
 * instance, with every number 0 and an empty title, which TrackInfoTask.Listener receives when
 * there is no stream info.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * A live stream's status as its server's status page gives it: whether the source is on air,
 * the listener counts, the bitrate in kbps and the song playing now.
 */
public class TrackMetadata {
    /**
     * Created once at class load. Because empty() always returns this instance, == tells a missing
     * status apart from a real one, even a real one whose values are all zero.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackMetadata(int online, int currentListeners, int totalListeners, int peakListeners,
                         int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no metadata" value, shared so that callers may compare with ==. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song playing now, "" when the server names none. */
    public String summary() {
        return songTitle;
    }
}
