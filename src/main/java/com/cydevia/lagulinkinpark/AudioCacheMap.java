package com.cydevia.lagulinkinpark;

// SKELETON: to be written
public class AudioCacheMap {
    interface DeleteListener { void onDelete(String uri, String path, boolean success); }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deletionListener;

    AudioCacheMap(int maxSize, DeleteListener deletionListener) { this.deletionListener = deletionListener; }

    void mergeFrom(AudioCacheMap other) {}
    void setState(String uri, CacheItem.CacheState state) {}
    CacheItem.CacheState getState(String uri) { return CacheItem.CacheState.NONE; }
    void setSize(String uri, int size) {}
    void setSizeAndState(String uri, int size, CacheItem.CacheState state) {}
    String getPath(String uri) { return ""; }
    void setPath(String uri, String path) {}
    String createPath(String uri) { return ""; }
    String getFileName(String uri) { return ""; }
    void setSavedPosition(String uri, int position) {}
    void setFlag(String uri, boolean downloaded) {}
    String getDirectory() { return ""; }
    boolean isCached(String uri) { return false; }
    boolean isLoaded(String uri) { return false; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
}
