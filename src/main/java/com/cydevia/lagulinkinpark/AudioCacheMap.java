package com.cydevia.lagulinkinpark;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem per track uri. The services and the cache tasks reach it from
 * several threads, so the entries sit in a ConcurrentHashMap. The downloaded files together are
 * kept under the size given to the constructor, in megabytes (0 means no limit): flagging a new
 * download deletes the oldest other downloaded files until they fit again.
 */
public class AudioCacheMap {

    interface DeleteListener { void onDelete(String uri, String path, boolean success); }

    /** Placeholder for "no map"; the service replaces it with a map of its own. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteListener deletionListener;

    private final int maxSize;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(int maxSize, DeleteListener deletionListener) {
        this.maxSize = maxSize;
        this.deletionListener = deletionListener;
    }

    /** Copies in the other map's entries; for a uri both hold, the other map's entry wins. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    private CacheItem find(String uri) {
        return (uri == null) ? null : items.get(uri);
    }

    /** The entry for the uri, added when missing. A null uri gets a detached entry. */
    private synchronized CacheItem obtain(String uri) {
        if (uri == null) return new CacheItem();
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The status listener hears only real changes. */
    void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        if (item.state == state) return;
        item.state = state;
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, state);
    }

    CacheItem.CacheState getState(String uri) {
        CacheItem item = find(uri);
        return (item == null) ? CacheItem.CacheState.NONE : item.state;
    }

    void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
        setSize(uri, size);
        setState(uri, state);
    }

    String getPath(String uri) {
        CacheItem item = find(uri);
        return (item == null) ? "" : item.path;
    }

    /** The file name is kept too: it is the path's last part, a file of getDirectory(). */
    void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * A file of the cache directory named from the uri: its last path segment made safe for a
     * file name, after the uri's hash, so "http://a/x/song.mp3?s=1" gives e.g. "1f2e3d4c_song.mp3"
     * and two uris ending alike still get two files.
     */
    String createPath(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name)
                .getAbsolutePath();
    }

    String getFileName(String uri) {
        CacheItem item = find(uri);
        return (item == null) ? "" : item.fileName;
    }

    void setSavedPosition(String uri, int position) {
        obtain(uri).savedPosition = position;
    }

    /**
     * Flagging a download records its size and time, then makes room under the size limit by
     * deleting the oldest other downloaded files.
     */
    synchronized void setFlag(String uri, boolean downloaded) {
        CacheItem item = obtain(uri);
        item.downloaded = downloaded;
        if (downloaded) {
            item.modified = System.currentTimeMillis();
            item.size = (int) new File(item.path).length();
            trim(uri);
        }
    }

    /**
     * Deletes the oldest downloaded files but the one to keep while all of them together are
     * over the limit. Each deletion is reported; a file that cannot be deleted ends the trimming.
     */
    private void trim(String keep) {
        if (maxSize <= 0) return;
        long limit = maxSize * 1024L * 1024L;
        while (true) {
            long total = 0;
            String oldest = null;
            CacheItem oldestItem = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                if (!item.downloaded) continue;
                total += item.size;
                if (!entry.getKey().equals(keep)
                        && (oldestItem == null || item.modified < oldestItem.modified)) {
                    oldest = entry.getKey();
                    oldestItem = item;
                }
            }
            if (total <= limit || oldest == null) return;

            File file = new File(oldestItem.path);
            boolean success = file.delete() || !file.exists();
            if (success) {
                // reset as deleteCachedFile does
                oldestItem.downloaded = false;
                setState(oldest, CacheItem.CacheState.READY);
            }
            DeleteListener listener = deletionListener;
            if (listener != null) listener.onDelete(oldest, oldestItem.path, success);
            if (!success) return;
        }
    }

    /** The cached files' directory on the app's external files, "" while there is none. */
    String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File dir = (context == null) ? null : context.getExternalFilesDir("audio_cache");
        return (dir == null) ? "" : dir.getAbsolutePath();
    }

    /** True when the uri's file is flagged downloaded. */
    boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.downloaded;
    }

    /** True when the map holds an entry for the uri. */
    boolean isLoaded(String uri) {
        return find(uri) != null;
    }

    CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return (item == null) ? CacheItem.empty() : item;
    }

    /** Writes the map as JSON, uri to entry, to a file of the app's own files. */
    void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                        .put("path", item.path).put("state", item.state.name())
                        .put("downloaded", item.downloaded).put("size", item.size)
                        .put("savedPosition", item.savedPosition).put("modified", item.modified));
            }
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map that save wrote. Throws FileNotFoundException when the file is not there. */
    static AudioCacheMap load(Context context, String filename, int maxSize) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) text.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.path = entry.getString("path");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.downloaded = entry.getBoolean("downloaded");
                item.size = entry.getInt("size");
                item.savedPosition = entry.getInt("savedPosition");
                item.modified = entry.getLong("modified");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
