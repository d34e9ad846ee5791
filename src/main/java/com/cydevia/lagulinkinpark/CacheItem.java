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
    int size;
    int savedPosition;
    long modified;

    static CacheItem empty() { return EMPTY; }
}
