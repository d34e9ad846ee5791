package com.cydevia.lagulinkinpark;

/** What a live stream's server or a file's tags tell of a track; empty() when nothing is known. */
public class TrackMetadata extends TrackInfo {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static TrackMetadata empty() { return EMPTY; }

    String getSongTitle() { return songTitle == null ? "" : songTitle; }
}
