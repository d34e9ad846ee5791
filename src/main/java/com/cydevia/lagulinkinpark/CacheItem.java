package com.cydevia.lagulinkinpark;

/** One track's entry in the audio cache. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";
    String path = "";
    CacheState state = CacheState.NONE;
    boolean downloaded;
    /** Bytes of the downloaded file. */
    int size;
    int savedPosition;
    /** When the file was flagged downloaded, in milliseconds; the oldest goes first. */
    long modified;

    static CacheItem empty() { return EMPTY; }

    /** A separate entry with the same fields, so two maps never share one. */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.path = path;
        item.state = state;
        item.downloaded = downloaded;
        item.size = size;
        item.savedPosition = savedPosition;
        item.modified = modified;
        return item;
    }
}
