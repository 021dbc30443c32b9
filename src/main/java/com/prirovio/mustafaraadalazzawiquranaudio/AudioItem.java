/*
 * Describes one playable track by its title, address, description, tag fields and stream type. It
 * answers the questions that depend on the type: whether the track can be downloaded, is an asset,
 * or shows its address. Two notions of sameness coexist: equals compares every field, while isSame
 * compares only the normalized address. Parcelling writes the fields in a fixed order that
 * createFromParcel reads back.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from and what is known about it. It travels in saved
 * instance state and to SetRingtoneService, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played: an on-demand file by URL, a live stream, or a file in the app's
     * assets under the playlist folder.
     */
    public enum StreamType {
        /**
         * The constant names are written into parcels and read back with valueOf, so both sides
         * must use the same names.
         */
        ON_DEMAND, LIVE_STREAM, ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type for a track type word of the track data ("stream", "asset", else on demand). */
        static StreamType fromTrackType(String trackType) {
            // A null or unknown word gives ON_DEMAND, since equals is called on the constant
            // strings.
            if ("stream".equals(trackType)) {
                return LIVE_STREAM;
            }
            return "asset".equals(trackType) ? ASSET : ON_DEMAND;
        }
    }

    /**
     * Built with empty strings, while artist, album and year stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ON_DEMAND);

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType streamType;

    public AudioItem(String title, String url, String description, StreamType streamType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.streamType = streamType;
    }

    /** The one item with no track, shared so that callers may compare with ==. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Only on-demand files can be downloaded: live streams never end and assets are local. */
    public boolean isDownloadable() {
        return streamType == StreamType.ON_DEMAND;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /** True when the track plays from a web address worth sharing, so not for assets. */
    public boolean showsUrl() {
        // For example, an ON_DEMAND item with url "" gives false, as does any asset.
        return streamType != StreamType.ASSET && url != null && url.length() > 0;
    }

    /** Trims the address and drops a trailing slash, so two spellings of it compare equal. */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        // " a/b/ " gives "a/b"; only one trailing slash is dropped, so "a//" gives "a/".
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /** True when both are null or both play from the same address, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.url == null || b.url == null) {
            // When either side or its url is null, only the same reference, or two nulls, count as
            // the same.
            return a == b;
        }
        // For example, "Track.MP3/" and "track.mp3" name the same track.
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Equal items share a url, so hashCode, which uses the url alone, agrees with equals.
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && streamType == other.streamType;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the reads in createFromParcel field for field.
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor's arguments are read left to right as title, url and description.
            // streamType is set after the tag fields because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
