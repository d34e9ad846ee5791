/*
 * Runs playlist work as an IntentService, handling one intent at a time on its worker thread: load
 * reads a Playlist.PlaylistFile and keeps it if it is fresh enough, expand builds a new playlist
 * from the current one plus four string-array resources (optionally saving it), and save writes
 * the current playlist to a file. Each outcome goes out as a LocalBroadcastManager broadcast.
 * setStatus records a LoadStatus both in a field and in private SharedPreferences, so the static
 * readers can check progress from any ContextWrapper. Expand and save read the static current
 * playlist, so they depend on an earlier successful load or a call to setCurrentPlaylist. Cancel
 * is seen in onStartCommand on the main thread, which sets a flag and marks the active file or
 * builder cancelled; the worker checks for this after its step returns.
 */
package com.cydevia.lagulinkinpark;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio498308_PlaylistManager extends IntentService {

    // Broadcast actions
    private static final String ACTION_PREFIX = "com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Preferences
    private static final String PREFS_NAME = "com.cydevia.lagulinkinpark.Audio498308.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Broadcast Extras
    public static final String EXTRA_PLAYLIST_ID = "com.cydevia.lagulinkinpark.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.cydevia.lagulinkinpark.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.cydevia.lagulinkinpark.PlaylistManager.extra.STATUS";

    // Actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // LoadPlaylist (etc) Extras
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cydevia.lagulinkinpark.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.cydevia.lagulinkinpark.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cydevia.lagulinkinpark.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.lagulinkinpark.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.lagulinkinpark.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.lagulinkinpark.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Defaults
    private static final int DEFAULT_MAX_AGE_HOURS = 24;

    /**
     * Static, so it outlives any one service instance while the process lives and is shared with
     * callers of getCurrentPlaylist; it is null until a load or expand succeeds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    volatile private LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by the worker for each load or save, and marked CANCELLED from the main thread by
     * onStartCommand or onDestroy.
     */
    volatile private Playlist.PlaylistFile playlistFile;
    volatile private Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a cancel intent and never cleared here, so any later load or expand handled by
     * the same instance reports cancellation.
     */
    volatile private boolean cancelled;

    public Audio498308_PlaylistManager() {
        super("Audio498308_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age, overriding the 24-hour
     * default used when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio498308_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file finishes COMPLETE and passes the age test; otherwise
     * returns null with status STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the load did
     * not complete. updateTime is taken before the load, so time spent reading does not count
     * toward the file's age. Example: max age 86,400,000 ms and a file created 25 hours earlier
     * gives age 90,000,000, so the status is STALE. A createdAt in the future gives a negative
     * age, which is also STALE unless max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long updateTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isBusy() && playlistFile.status == Playlist.PlaylistFile.FileStatus.COMPLETE) {
                    long ageMillisecs = updateTime - playlistFile.createdAt;
                    if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation or stores it as current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
               }

            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a LoadStatus name.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                loadStatus = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return loadStatus;
    }

    /**
     * SAVING does not count as loading; only LOADING and EXPANDING do.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If no save in progress, cancel the file loading or saving in progress
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null && (playlistFile.status == Playlist.PlaylistFile.FileStatus.LOADING || playlistFile.status == Playlist.PlaylistFile.FileStatus.SAVING)) {
                playlistFile.status = Playlist.PlaylistFile.FileStatus.CANCELLED;
            }
        }
        // Cancel any expansion in progress
        if (playlistExpander != null && (playlistExpander.status == Playlist.PlaylistBuilder.BuildStatus.BUILDING || playlistExpander.status == Playlist.PlaylistBuilder.BuildStatus.PENDING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default works out to 24 × 3600 × 1000 = 86,400,000 ms, which fits in an int
                // before widening to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_HOURS * 3600 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over success: even if a playlist was loaded, it is not
                    // made current, and the error broadcast carries CANCELLED_LOADING. A file
                    // still busy after load means the load was interrupted.
                    if (cancelled || (playlistFile != null && playlistFile.isBusy()) || (playlistExpander != null && playlistExpander.isBusy())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded, using the status that loadPlaylist
                        // left behind.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Needs a playlist from an earlier load or expand; without one the expand fails
                // with ERROR_EXPANDING and a broadcast that has no file or id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // Each resource ID defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterward needs the flag and a non-empty filename; a null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanded = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field rather than a local so that onStartCommand and
                            // onDestroy can cancel the build.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] fileUrls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes its folder, sort order, base path
                                // and options from the source playlist.
                                playlistExpander.folder = sourcePlaylist.folder;
                                playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                                playlistExpander.basePath = sourcePlaylist.basePath;
                                playlistExpander.options = sourcePlaylist.options;
                                playlist = playlistExpander.addEntries(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder that is still busy after build returned means it was cancelled
                    // partway, so the result is discarded.
                    if (playlistExpander != null && playlistExpander.isBusy()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told with the source playlist, not the new one built
                        // from it.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            Audio498308_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on this same worker thread, so the next queued intent waits
                        // until the write finishes.
                        if (saveAfterExpanded)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                    // Saves whatever playlist is current; with none, or with no filename,
                    // savePlaylist reports ERROR_SAVING.
                    setStatus(LoadStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist playlist = getCurrentPlaylist();
                    savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is the only way a cancel can
     * reach work already running on the worker. The cancel intent still goes to super and reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.status = Playlist.PlaylistFile.FileStatus.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends exactly one broadcast: SAVED on success, or the error broadcast for a null playlist,
     * an empty or null filename, or an IOException. Status is set to SAVING before the file is
     * written, so onDestroy leaves the write uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return skips the error status and broadcast at the end, which every other
                // path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference always change together, and commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String prefName, LoadStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the field, so callers set the status before calling this, as each
     * caller does; the filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A plain static write with no locking; the worker thread and outside callers share it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
