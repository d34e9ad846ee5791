/*
 * Holds one playlist track with its type, carries it between components as a Parcelable and
 * decides when two items are the same track. There are two kinds of match: equals compares every
 * field, while sameItem compares only the uris, case-insensitively, after trimming them and
 * dropping one trailing slash. hashCode uses the raw uri. The builder and the parcel creator both
 * go through the constructor, which turns a null type into ASSET.
 */
package com.cydevia.lagulinkinpark;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset's file name for a bundled track, or a URL.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET,          // bundled with the app, in its assets
        REMOTE_FILE,    // a file on a server
        LIVE_STREAM;    // a live stream on a server

        boolean isLiveStream() { return this == LIVE_STREAM; }
    }

    /**
     * empty() hands out this one shared instance, with a null uri, title and description and the
     * type ASSET; its mutable fields are shared by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.ASSET;
    }

    static AudioItem empty() { return EMPTY; }

    boolean isAsset() { return type == TrackType.ASSET; }

    /**
     * Live streams and remote files both count as remote; only ASSET is local.
     */
    boolean isRemote() { return type != TrackType.ASSET; }

    /** Only remote files can be downloaded into the cache. */
    boolean isCacheable() { return type == TrackType.REMOTE_FILE; }

    static String normalizeUri(String uri) {
        String result = uri.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /** Two items are the same track when their uris match, whatever else changed. */
    static boolean sameItem(AudioItem a, AudioItem b) {
        // Two nulls match, but a null and a non-null do not; the next line applies the same rule
        // to the uris.
        if (a == null || b == null) return a == b;
        if (a.uri == null || b.uri == null) return a.uri == b.uri;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    /**
     * Only the raw uri is hashed; equals requires equal uris, so equal items always get equal
     * hashes.
     */
    @Override
    public int hashCode() { return uri == null ? 0 : uri.hashCode(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is written by enum name and is read back last, in this same field order;
        // valueOf needs the name to match a constant.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null type becomes ASSET here and is replaced by the parcelled type below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };

    public static class AudioItemBuilder {
        String file;
        String title;
        String description;
        TrackType type;

        AudioItem build() { return new AudioItem(file, title, description, type); }
    }
}
