/*
 * Keeps a list of AudioItems, the index of the current one and the shuffle and repeat modes, and
 * steps through them with next() and previous(). A Playlist is made either by PlaylistBuilder,
 * from resource arrays read side by side, or from the JSON of a PlaylistFile. PlaylistFile turns a
 * Playlist into JSON and saves it to the app's private files, adding a createdAt time, and load()
 * must finish before that JSON is used. When the shuffle mode is SHUFFLE, a permutation of indexes
 * is drawn with a Random that all playlists share.
 */
package com.cydevia.lagulinkinpark;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, the current one and the order they play in.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { AUTOMATIC }

    /** MANUAL is a skip asked for by the user, TRACK_ENDED the move at the end of a track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by every playlist and made once by prepare(), which is synchronized so that two
     * threads cannot both create it.
     */
    private static Random random;

    String id;
    String name;
    String title;
    String path;
    String folder;
    String sortOrder;
    String basePath;
    String options;
    SourceType sourceType = SourceType.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    List<AudioItem> items;
    /**
     * Maps play positions to item indexes, so [2,0,1] plays item 2 first; it is used only while
     * its size matches the list's size.
     */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track, and the next advance then starts the play order from one
     * end.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        path = builder.path;
        folder = builder.folder;
        sortOrder = builder.sortOrder;
        basePath = builder.basePath;
        options = builder.options;
        sourceType = builder.sourceType;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        items = builder.items;
        // shuffle() sizes the order from items, so it must run after items is set; title is not
        // taken from the builder and stays null.
        if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
    }

    /** The playlist that a loaded file holds. */
    Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        path = json.optString("path", null);
        folder = json.optString("folder", null);
        sortOrder = json.optString("sortOrder", null);
        basePath = json.optString("basePath", null);
        options = json.optString("options", null);
        // A key that is absent gives the default name, but a name that is not a constant makes
        // valueOf throw IllegalArgumentException.
        sourceType = SourceType.valueOf(json.optString("sourceType", SourceType.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        timestamp = json.optLong("timestamp");
        // Restored without a range check: getCurrentItem() gives null when it is out of range, and
        // advance() restarts from the order's start.
        currentIndex = json.optInt("currentIndex", -1);
        items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            // optString("type") gives "" when the key is absent, and valueOf("") throws, so each
            // entry needs a type.
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.TrackType.valueOf(entry.optString("type")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }
        // The shuffle order is not part of the JSON, so each load draws a new one.
        if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
    }

    /** Makes ready what shuffling needs. */
    static synchronized void prepare() {
        if (random == null) random = new Random();
    }

    /** True when the shipped track list has tracks that are not bundled, so the manager makes the list. */
    static boolean isExpandable(Context context) {
        // Returns at the first type that is not ASSET; a name that is not a TrackType throws.
        for (String type : context.getResources().getStringArray(R.array.Audio498308_track_types)) {
            if (AudioItem.TrackType.valueOf(type) != AudioItem.TrackType.ASSET) return true;
        }
        return false;
    }

    int size() { return items == null ? 0 : items.size(); }

    boolean isValidIndex(int index) { return index >= 0 && index < size(); }

    AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    /** The item's key in the audio cache: its uri. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int getCurrentIndex() { return currentIndex; }

    void setCurrentIndex(int index) { currentIndex = index; }

    /**
     * -1 never counts as current, even while currentIndex is -1.
     */
    boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

    AudioItem getCurrentItem() { return getItem(currentIndex); }

    /** Playlists match when they are the same list, whatever their tracks: their ids are equal. */
    boolean matches(Playlist other) {
        // A null id matches nothing, not even the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /** A new random order in which every index comes once. */
    void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        // Uses the shared Random, so all playlists draw from one sequence.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** Moves to the next track as the modes say and gives its index, or -1 where the list ends. */
    int next(AdvanceReason reason) {
        return advance(1, reason);
    }

    /** Moves to the track before as the modes say and gives its index, or -1 at the list's start. */
    int previous() {
        return advance(-1, AdvanceReason.MANUAL);
    }

    // ONE_TRACK stays on its track only when a track ends; a skip the user asks for moves on.
    private int advance(int step, AdvanceReason reason) {
        // Example, three tracks in order, current 2, next: position 3 is past the end, so OFF
        // gives -1 and ALL_TRACKS gives (3+3)%3 = 0. With previous at 0, -1 wraps to (-1+3)%3 = 2.
        int count = size();
        if (count == 0) return -1;
        if (!isValidIndex(currentIndex)) {
            // next() starts at the first track in play order and previous() at the last; with the
            // order [2,0,1], next() gives 2.
            currentIndex = orderedIndex(step > 0 ? 0 : count - 1);
            return currentIndex;
        }
        // Here the index is returned unchanged; a MANUAL skip under ONE_TRACK goes on below and
        // wraps like ALL_TRACKS, because only OFF stops.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) return currentIndex;
        // Steps through the play order, not the indexes: with [2,0,1] and current 0, position 1+1
        // = 2 gives index 1.
        int position = positionOf(currentIndex) + step;
        if (position < 0 || position >= count) {
            // currentIndex keeps its old value when the end is reached.
            if (repeatMode == RepeatMode.OFF) return -1;
            position = (position + count) % count;
        }
        currentIndex = orderedIndex(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        // If the number of items changed after shuffling, the natural order is used until
        // shuffle() runs again.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int orderedIndex(int position) { return isShuffled() ? shuffleOrder.get(position) : position; }

    /**
     * indexOf is a linear search that gives -1 when the index is not in the order.
     */
    private int positionOf(int index) { return isShuffled() ? shuffleOrder.indexOf(index) : index; }

    public static class PlaylistBuilder {

        enum LoadState { LOADING, LOADED, CANCELLED }

        /** BUILDING while entries are added; a build that is cancelled stays busy. */
        enum BuildStatus { PENDING, BUILDING, BUILT }

        String id;
        String name;
        String path;
        String folder;
        String sortOrder;
        String basePath;
        String options;
        SourceType sourceType = SourceType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items;
        long timestamp = System.currentTimeMillis();
        /**
         * Volatile because cancel() may come from another thread while addEntries runs; it starts
         * LOADED, so build() without entries gives a playlist with null items and size 0.
         */
        volatile LoadState loadState = LoadState.LOADED;
        volatile BuildStatus status = BuildStatus.PENDING;

        PlaylistBuilder(Context context) {
            // The id stays null, so a playlist built this way never matches another.
            name = context.getString(R.string.Audio498308_activity_title);
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** One item per entry; the four arrays are read side by side. */
        PlaylistBuilder addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            status = BuildStatus.BUILDING;
            loadState = LoadState.LOADING;
            // The other three arrays must be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException.
            items = new ArrayList<>(files.length);
            for (int index = 0; index < files.length; index++) {
                // Checked before each entry; a cancel leaves a partial list and status BUILDING,
                // so isBusy() stays true and build() gives null.
                if (loadState == LoadState.CANCELLED) return this;
                AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                itemBuilder.file = files[index];
                itemBuilder.title = titles[index];
                itemBuilder.description = descriptions[index];
                itemBuilder.type = AudioItem.TrackType.valueOf(types[index]);
                items.add(itemBuilder.build());
            }
            // The timestamp is reset only when all entries have been added.
            timestamp = System.currentTimeMillis();
            loadState = LoadState.LOADED;
            status = BuildStatus.PENDING;
            return this;
        }

        /** The playlist, or null when the build was cancelled. */
        Playlist build() {
            // Only addEntries resets loadState, so a cancel that comes after it has finished still
            // makes build() give null.
            if (loadState == LoadState.CANCELLED) return null;
            status = BuildStatus.BUILT;
            return new Playlist(this);
        }

        void cancel() { loadState = LoadState.CANCELLED; }

        boolean isBusy() { return status == BuildStatus.BUILDING; }
    }

    /**
     * A playlist as JSON in the app's own files. CANCELLED, set from another thread, stops a load
     * under way.
     */
    public static class PlaylistFile {

        enum FileStatus { NEW, LOADING, SAVING, COMPLETE, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the read loop in load().
         */
        volatile FileStatus status = FileStatus.NEW;
        long createdAt;
        JSONObject json;

        PlaylistFile() {}

        PlaylistFile(Playlist playlist) {
            try {
                json = new JSONObject();
                // org.json's put with a null value leaves the key out, and the constructor from a
                // file reads it back as null through optString(name, null).
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("path", playlist.path).put("folder", playlist.folder)
                        .put("sortOrder", playlist.sortOrder).put("basePath", playlist.basePath)
                        .put("options", playlist.options).put("sourceType", playlist.sourceType.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", playlist.timestamp).put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", array);
            } catch (JSONException e) {
                // A JSONException becomes unchecked, so this constructor declares nothing.
                throw new IllegalArgumentException(e);
            }
        }

        boolean isBusy() { return status == FileStatus.LOADING || status == FileStatus.SAVING; }

        /** Throws FileNotFoundException when the file is not there. */
        void load(Context context, String filename) throws IOException {
            status = FileStatus.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // getFileStreamPath resolves the name in the app's private files directory.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // The cancelled load returns with json unchanged, and status stays CANCELLED
                    // because finally only resets LOADING.
                    if (status == FileStatus.CANCELLED) return;
                    text.write(buffer, 0, count);
                }
                // The bytes are decoded only after all are read, since one UTF-8 character may be
                // split across two buffers.
                json = new JSONObject(text.toString("UTF-8"));
                // A file written by save() always has createdAt; without it getLong throws, and
                // that is rethrown as an IOException.
                createdAt = json.getLong("createdAt");
                // Only a status still LOADING becomes COMPLETE, so a cancel that arrives late is
                // kept.
                if (status == FileStatus.LOADING) status = FileStatus.COMPLETE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // a failed load leaves nothing under way
                if (status == FileStatus.LOADING) status = FileStatus.NEW;
            }
        }

        /**
         * json must already be set by the Playlist constructor or by a load, and putting createdAt
         * also changes the JSON held in memory.
         */
        void save(Context context, String filename) throws IOException {
            status = FileStatus.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                createdAt = System.currentTimeMillis();
                json.put("createdAt", createdAt);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // A failed write also ends as COMPLETE, unless another thread changed the status
                // meanwhile.
                if (status == FileStatus.SAVING) status = FileStatus.COMPLETE;
            }
        }
    }
}
