/*
 * Keeps an in-memory cache map of audio tracks keyed by track URI and coordinates helper services
 * that load, save and update that map on disk and download files into it. Clients either bind for
 * direct calls or send start intents. Work goes out to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater by intent, and their outcomes come back as local
 * broadcasts to four inner receivers registered in onCreate, which update the map and re-broadcast
 * results to clients. The shared state is the active cacheMap and its currentFile name, one
 * pending load and one pending save tracked by name, and a download count that keeps the service
 * in the foreground until the last download ends. Every status change stamps changedTime, and
 * unsaved changes are written out when downloads drain or the service is destroyed.
 */
package com.cydevia.lagulinkinpark;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.cydevia.lagulinkinpark.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance, while started clients send actions that
 * onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements TrackInfoTask {

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() { return 1024; }
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download this service started or saw begin. It is created lazily and set back to
     * null when its last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads counted through showForegroundNotification. Each completion,
     * cancellation or error that belongs to this service lowers it, and at zero it is clamped, the
     * cache is saved if changed, and the service leaves the foreground.
     */
    private int activeDownloads;

    // cache maps keyed by cache file name
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Wall-clock milliseconds of the last confirmed save and of the last map change.
     * hasChangedSinceSave compares the two.
     */
    private long savedTime;
    private long changedTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file the loader is working on, or empty when idle. It blocks a second
     * loadFile for the same name and is how loader broadcasts are matched to this request.
     */
    private String loadingFilename;
    /**
     * Name of the cache file being saved, or empty when idle. Saver broadcasts for any other name
     * are ignored.
     */
    private String savingFilename;
    /**
     * A load to run once the current save reports back. Each saver outcome loads a nonempty name
     * here and then clears it.
     */
    private String queuedFilename = "";

    /**
     * Name of the cache file the active cacheMap belongs to. Save and load requests without a
     * FILENAME fall back to it, and downloads are tagged with it so their results can be matched
     * to this map.
     */
    String currentFile = "";

    /**
     * When non-null, receives each status change after the local broadcast has gone out.
     */
    private StatusListener clientStatusListener;

    /**
     * Given to every map this service adopts, it turns a map's deletion result into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deletionListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String path, boolean success) {
            if (success) broadcastDeleted(uri, path);
            else broadcastErrorWithMessage(uri,
                    getString(R.string.unable_to_delete_file,path));
        }
    };
    /**
     * Java runs field initializers in declaration order, so deletionListener above is already set
     * here. The status listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deletionListener);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Looks a name up in the static registry, which outlives any one service instance. It returns
     * null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String from) {
        if (from == null || from.length() <= 0) return null;
        return (cacheMaps == null) ? null : cacheMaps.get(from);
    }

    /**
     * Creates the registry on first use. A null map removes the entry, and the name check keeps
     * null keys and values out of the ConcurrentHashMap, which rejects both.
     */
    public static void putCacheMap(String from, AudioCacheMap map) {
        if (from == null || from.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(from, map);
        } else {
            cacheMaps.remove(from);
        }
    }

    /**
     * Reads the flag that markNotFound writes, stored in the private preferences file
     * "AudioCacheService" under "notfound_" plus the name. It is false when the flag was never
     * written, and the name must be non-null because its length is read first.
     */
    static boolean isMarkedNotFound(Context context, String from) {
        int markLen = from.length();
        if (markLen <= 0) return false;

        boolean result = false;
        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService",0);
        if (prefs != null)
            result = prefs.getBoolean("notfound_" + from, false);

        return result;
    }

    /**
     * Sets the same preference flag to true. apply() writes to disk asynchronously, but later
     * reads through the same preferences see the value at once.
     */
    private static void markNotFound(Context context, String from) {
        if (from == null || from.length() <= 0) return;
        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService",0);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + from, true);
        editor.apply();
    }

    /**
     * If no map is registered under the name, a fresh empty map is registered and a load is
     * started. When the loader reports LOADED for currentFile, the receiver calls this again and
     * takes the second path. That path adopts the registered map, re-attaches this service's
     * listeners, and with merge set folds the previous map's entries into it. currentFile is
     * updated on both paths.
     */
    void switchCacheFile(String from, boolean merge) {
        AudioCacheMap newMap = getCacheMap(from);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
            // Without this listener, changes to the new map would not stamp changedTime or reach
            // clients.
            cacheMap.statusListener = statusChangeListener;
            putCacheMap(from, cacheMap);
            loadFile(from);
        } else {
            newMap.deletionListener = deletionListener;
            newMap.statusListener = statusChangeListener;
            // The identity check keeps a map from being merged into itself when the same file is
            // switched to twice.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = from;
    }

    /**
     * Writes the active map under the given name, whichever file that map was loaded from.
     */
    void saveFile(String from) {
        startSaving(from,cacheMap);
    }

    /**
     * Ignores empty names and a repeat request for the name already loading. loadingFilename is
     * set before the loader starts so that its broadcasts can be matched, and a queued request for
     * the same name is dropped because this load covers it.
     */
    void loadFile(String from) {
        if (from == null || from.length() <= 0 || from.equals(loadingFilename)) return;
        Intent intent = new Intent(this,AudioCacheLoader.class);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FILENAME", from);
        loadingFilename = from;
        startService(intent);
        if (from.equals(queuedFilename)) queuedFilename = "";
    }

    /**
     * These accessors delegate to the active map. When cacheMap is null, as it is after onDestroy,
     * they do nothing or return "", false or CacheItem.empty().
     */
    public void setItemStatus(String from, CacheState status) {
        if (cacheMap != null) cacheMap.setState(from, status);
    }

    public void setItemSize(String from, int value) {
        if (cacheMap != null) cacheMap.setSize(from, value);
    }

    public void setItemSizeAndStatus(String from, int size, CacheState status) {
        if (cacheMap != null) cacheMap.setSizeAndState(from,size,status);
    }

    public String getItemPath(String from) {
        return (cacheMap == null) ? "" : cacheMap.getPath(from);
    }

    public String getItemFileName(String from) {
        return (cacheMap == null) ? "" : cacheMap.getFileName(from);
    }

    public void setItemFlag(String from, boolean value) {
        if (cacheMap != null) cacheMap.setFlag(from, value);
    }

    public String getCacheDirectory() {
        return (cacheMap == null) ? "" : cacheMap.getDirectory();
    }

    public boolean isItemCached(String from) {
        return (cacheMap == null) ? false : cacheMap.isCached(from);
    }

    public boolean isItemLoaded(String from) {
        return (cacheMap == null) ? false : cacheMap.isLoaded(from);
    }

    public CacheItem getCacheItem(String from) {
        return (cacheMap == null) ? CacheItem.empty() : cacheMap.getItem(from);
    }

    /** Keeps where playback of the track stands, on its entry in the map. */
    public void setSavedPosition(String from, int position) {
        if (cacheMap != null) cacheMap.setSavedPosition(from, position);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered below and before any broadcast helper
        // runs.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel. The id "audio_cache" is the one
        // getNotificationBuilder uses.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            channelId, channelName, importance);

            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY_MAP is replaced with a private map, so that the listener
        // assignment on the next line never lands on the shared sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagulinkinpark.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.lagulinkinpark.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.lagulinkinpark.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.lagulinkinpark.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagulinkinpark.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagulinkinpark.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.lagulinkinpark.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagulinkinpark.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, filter);
                // A stale name would make startSaving reject a save of that file, so the name
                // starts out empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, filter);
                // Cleared for the same reason as savingFilename, so the first loadFile for any
                // name is accepted.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagulinkinpark.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.lagulinkinpark.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagulinkinpark.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(
                        updaterReceiver, filter);
        }
    }

    /**
     * Routes AudioCacheLoader results. LOADED takes one of three paths: a merge-and-delete import
     * of another file, completion of the current file's load, or a plain report for a file loaded
     * on request. The other actions clear loadingFilename only when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
                if (from != null && from.length() > 0) {
                    boolean bMergeAndDelete = intent.getBooleanExtra(
                            "com.cydevia.lagulinkinpark.extra.MERGE_AND_DELETE",false);
                    // Merge mode applies only to a file other than currentFile that has a
                    // registered map. The loaded map takes over as the active map holding the
                    // current entries as well, is registered under currentFile rather than its own
                    // name, and its source file is then deleted and forgotten.
                    if (bMergeAndDelete) {
                        if (from != null && from.length() > 0) {
                            if (!from.equals(currentFile)) {
                                AudioCacheMap tempMap = getCacheMap(from);
                                if (tempMap != null) {
                                    // adopt the loaded map merged with the current entries, then drop its file
                                    if (tempMap != null) {
                                        // The loaded map may carry another owner's listeners, so
                                        // this service's listeners are attached before it becomes
                                        // active.
                                        tempMap.deletionListener = deletionListener;
                                        tempMap.statusListener = statusChangeListener;
                                        if (tempMap != cacheMap && cacheMap != null)
                                            tempMap.mergeFrom(cacheMap);
                                        cacheMap = tempMap;
                                        // Registering under currentFile makes later lookups of the
                                        // current name find the merged content.
                                        putCacheMap(currentFile,cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs in FileDeleteTask, and its
                                    // result is not used.
                                    final File file = getFileStreamPath(from);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask fileDeleteTask =
                                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public void onResult(boolean success) { }
                                                });

                                        fileDeleteTask.execute(path);
                                    }
                                    // Flagging the source file as not found and dropping it from
                                    // the registry keeps it from being treated as a live cache
                                    // file again.
                                    markNotFound(AudioCacheService.this,from);
                                    if (from != null && from.length() > 0 &&
                                            cacheMaps != null) cacheMaps.remove(from);
                                    // The merged map is now newer than any saved copy, so the next
                                    // change-gated save writes it.
                                    changedTime = System.currentTimeMillis();
                                    broadcastLoaded(from);
                                }
                            }
                        }
                    } else if (from.equals(currentFile)) {
                        // Merging keeps entries that were added to the placeholder map while the
                        // file was still loading.
                        switchCacheFile(from, true);
                        if (from.equals(queuedFilename)) queuedFilename = "";
                        changedTime = System.currentTimeMillis();
                        broadcastLoaded(from);
                        loadingFilename = "";
                    } else if (from.equals(loadingFilename)) {
                        broadcastLoaded(from);
                        loadingFilename = "";
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
                if (from != null) {
                    if (from.equals(loadingFilename)) {
                        broadcastCancelled(from);
                        loadingFilename = "";
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
                // In merge mode a missing source file is only flagged. Otherwise a generic error
                // is broadcast if the name matches the pending load.
                boolean bMergeAndDelete = intent.getBooleanExtra(
                        "com.cydevia.lagulinkinpark.extra.MERGE_AND_DELETE",false);
                if (bMergeAndDelete) {
                    markNotFound(AudioCacheService.this,from);
                } else {
                    if (from != null) {
                        if (from.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
                boolean bMergeAndDelete = intent.getBooleanExtra(
                        "com.cydevia.lagulinkinpark.extra.MERGE_AND_DELETE",false);
                // Loader errors in merge mode produce no broadcast and leave loadingFilename as it
                // is.
                if (!bMergeAndDelete) {
                    if (from != null) {
                        if (from.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Every saver outcome that matches savingFilename clears it and starts any queued load, but
     * only SAVED updates savedTime. Outcomes for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagulinkinpark.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
                if (from != null) {
                    if (from.equals(savingFilename)) {
                        // Stamped at receipt, so hasChangedSinceSave stays false until the next
                        // status change. For example, with changedTime 1000 and the SAVED
                        // broadcast arriving at 1200, 1000 > 1200 is false.
                        savedTime = System.currentTimeMillis();
                        broadcastSaved(from);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
                if (from != null) {
                    if (from.equals(savingFilename)) {
                        broadcastCancelled(from);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
                if (from != null) {
                    if (from.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of currentFile if the map changed since the last save.
        saveChangedCache();
        // The map may stay reachable through the static registry, so its listeners are removed to
        // stop it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action, which must be non-null. START and SET_ITEM do nothing
        // here beyond keeping the service started.
        String action = intent.getAction();
        if (action.equals("com.cydevia.lagulinkinpark.AudioCache.action.START")) {
        } else if (action.equals("com.cydevia.lagulinkinpark.AudioCache.action.SAVE_CACHE")) {
            String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. When both are empty, saveFile
            // returns without saving.
            if ((from == null || from.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                from = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last confirmed save.
            boolean bOnlyIfChanged = intent.getBooleanExtra(
                    "com.cydevia.lagulinkinpark.extra.ONLY_IF_CHANGED", false);
             if (!bOnlyIfChanged || hasChangedSinceSave()) {
                 saveFile(from);
             }
        } else if (action.equals("com.cydevia.lagulinkinpark.AudioCache.action.LOAD_CACHE")) {
            String from = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
            // Same fallback as for saving. An empty result makes loadFile return at once.
            if ((from == null || from.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                from = currentFile;
            }
            loadFile(from);
        } else if (action.equals("com.cydevia.lagulinkinpark.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cydevia.lagulinkinpark.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cydevia.lagulinkinpark.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent once the file is ready.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cydevia.lagulinkinpark.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it kills the
        // process, unless start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * For example, changedTime 500 and savedTime 400 give true, and equal stamps give false.
     */
    private boolean hasChangedSinceSave() {
        return (changedTime > savedTime);
    }

    /**
     * Always saves under currentFile, which startSaving ignores when the name is empty.
     */
    private void saveChangedCache() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            saveFile(currentFile);
        }
    }

    /**
     * Built once and reused. Callers set content text and progress on the shared builder before
     * each build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Every download uses the same notification id, so all running downloads share a single
     * foreground notification while the count tracks how many are active.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingDownload(String downloadUri) {
        // ArraySet keeps the small set of URIs compact and ignores duplicates.
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(downloadUri);
    }

    /**
     * Null-safe: false when the set has not been created or the URI is null.
     */
    boolean isPendingDownload(String from) {
        return
                pendingDownloads != null && from != null &&
                        pendingDownloads.contains(from);
    }

    /**
     * Downloads without overwriting and without autoplay.
     */
    public boolean queueDownload(String from) {
        return download(from,false,false,null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * started. It returns false when there is no map, the URI is empty, or ConnectionPolicy
     * refuses. Progress and results arrive later through FileDownloaderReceiver.
     */
    public boolean download(
            String downloadUri, final boolean overwrite,
            final boolean autoplay, PendingIntent autoplayIntent) {

        // A repeat request while one is pending counts as success and starts nothing new.
        if (isPendingDownload(downloadUri)) return true;

        if (cacheMap == null) return false;
        String url = downloadUri;
        if (url == null || url.length() <= 0) return false;
        // The cache hit is answered before ConnectionPolicy is consulted. An entry whose file has
        // gone missing falls through and is downloaded again.
        if (!overwrite && cacheMap.isCached(downloadUri)) {
            String path = cacheMap.getPath(downloadUri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setState(downloadUri, CacheState.READY);
                broadcastAlreadyInCache(downloadUri, path);
                return true;
            }
        }

        if (!ConnectionPolicy.isAllowed()) return false;

        // Setting the state goes through statusChangeListener, which stamps changedTime and
        // broadcasts QUEUED.
        cacheMap.setState(downloadUri, CacheState.QUEUED);

        File dir = new File(cacheMap.getDirectory());
        // The directory has to exist before the downloader writes into the path created on the
        // next lines.
        dir.mkdirs();

        // The new path is stored in the map first, and the TO_PATH extra is read back from the
        // map.
        String path = cacheMap.createPath(downloadUri);
        cacheMap.setPath(downloadUri, path);

        Intent intent = new Intent(
                this, FileDownloader.class);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", downloadUri);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.TO_PATH",
                cacheMap.getPath(downloadUri));
        intent.putExtra("com.cydevia.lagulinkinpark.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY", autoplay);
        // The tag lets the receiver tell whether a result belongs to the map that is active when
        // it arrives, or must be forwarded to AudioCacheUpdater for another cache file.
        intent.putExtra("com.cydevia.lagulinkinpark.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // The downloader receives text/html as a type to refuse in place of audio.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.cydevia.lagulinkinpark.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Counted only for a download that is started, so that each count has its decrement.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Going foreground before starting the downloader keeps this service in the foreground for
        // as long as the download runs.
        showForegroundNotification(notification);
        startService(intent);

        // Recorded only after the downloader has been started, so the check at the top turns
        // repeat calls into no-ops until an outcome removes the URI.
        addPendingDownload(downloadUri);

        return true;
    }

    /**
     * Returns false when there is no map, the URI is empty, ConnectionPolicy refuses, or the URI
     * is not cached. It returns true otherwise, even though the deletion runs asynchronously and
     * reports through a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String from) {
        if (cacheMap == null || from == null || from.length() <= 0 ||
                !ConnectionPolicy.isAllowed()) return false;

        if (!cacheMap.isCached(from)) return false;
        final String path = cacheMap.getPath(from);
        // An entry without a path counts as success and is left unchanged.
        if (path == null || path.length() <= 0) return true;
        final File file = new File(path);
        // A file that is already gone resets the entry at once, and no broadcast is sent.
        if (!file.exists()) {
            cacheMap.setFlag(from, false);
            cacheMap.setState(from, CacheState.READY);
            return true;
        }

        FileDeleteTask fileDeleteTask =
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // Runs when FileDeleteTask finishes. The entry is cleared only after a
                        // successful delete, so a failure leaves it marked as cached.
                        if (success == true) {
                            cacheMap.setFlag(from, false);
                            cacheMap.setState(from, CacheState.READY);
                            broadcastDeleted(from, path);
                        } else broadcastErrorWithMessage(from,
                                getString(R.string.unable_to_delete_file,path));
                    }
                });

        fileDeleteTask.execute(path);
        return true;
    }

    /**
     * Attached to maps in onCreate and switchCacheFile. Each change stamps changedTime, which is
     * what makes hasChangedSinceSave and the change-gated saves work.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String from, CacheState status) {
            changedTime = System.currentTimeMillis();
            broadcastStatusChanged(from, status);
            if (clientStatusListener != null)
                clientStatusListener.onStatusChanged(from, status);
        }
    };

    /**
     * Handles FileDownloader broadcasts. isCurrent means the download was tagged with currentFile.
     * Results for other files are applied to the active map only when it has the URI loaded. A
     * DOWNLOADED result for another file is also passed to AudioCacheUpdater so that file's entry
     * gets updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String file = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (file != null && file.equals(currentFile));

            if ("com.cydevia.lagulinkinpark.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isLoaded(uri)) {
                        String path = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.TO_PATH");
                        cacheMap.setState(uri, CacheState.DOWNLOADING);
                        // Adding the URI here also covers downloads this service did not start
                        // itself, so their later outcomes are counted.
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.cydevia.lagulinkinpark.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isLoaded(uri)) {
                        String path = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.TO_PATH");
                        // The flag and the DOWNLOADED state together mark the entry as holding a
                        // cached file.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheState.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.cydevia.lagulinkinpark.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Computed before the URI is removed from the pending set. A download
                        // tagged with another file that is not pending here leaves the count
                        // alone, because this service never counted it.
                        boolean bDecrement =
                                (!isCurrent && !isPendingDownload(uri)) ? false : true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        if (bDecrement) {
                            activeDownloads--;
                            // Clamped at zero. The last finished download triggers a save of
                            // unsaved changes and removes the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveChangedCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the updater gets every original extra plus the file
                    // name, key and path, and returns early if any of them is missing. It is
                    // started as a foreground service.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra(
                                "com.cydevia.lagulinkinpark.extra.TO_PATH");

                        if (file == null || file.isEmpty() ||
                            uri == null || uri.isEmpty() ||
                            path == null || path.isEmpty()) return;

                        Intent updaterIntent = new Intent(
                                "com.cydevia.lagulinkinpark.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.cydevia.lagulinkinpark.extra.AUDIO_CACHE_FILENAME",file);
                        updaterIntent.putExtra("com.cydevia.lagulinkinpark.extra.KEY",uri);
                        updaterIntent.putExtra("com.cydevia.lagulinkinpark.extra.PATH",path);
                        android.support.v4.content.ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isLoaded(uri)) {
                        // The byte counts are cast to int for setProgress.
                        long progressBytes =
                                intent.getLongExtra("com.cydevia.lagulinkinpark.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra("com.cydevia.lagulinkinpark.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.TO_PATH");
                        String fn = "";
                        if (path != null) {
                            // Takes the last path segment, for example "/cache/a/song.mp3" gives
                            // "song.mp3". A path with no '/' or '\\' is used whole.
                            int iPos = path.lastIndexOf('/');
                            if (iPos < 0) iPos = path.lastIndexOf('\\');
                            if (iPos < 0) fn = path;
                            else fn = path.substring(iPos + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fn)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the foreground id updates the one shared download
                        // notification in place.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isLoaded(uri)) {
                        // Any state change is applied to a loaded entry, but only a current or
                        // pending download lowers the count, which keeps the count matched to
                        // downloads this service counted.
                        cacheMap.setState(uri, CacheState.CANCELLED);
                        if (isCurrent || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveChangedCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isLoaded(uri)) {
                        cacheMap.setState(uri, CacheState.ERROR);
                        String error = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded together with the URI.
                        // Without one, the generic error is sent, whose FILE extra is empty.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.cydevia.lagulinkinpark.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.cydevia.lagulinkinpark.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else broadcastError();
                        if (isCurrent || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveChangedCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, where KEY holds the track URI. SAVED always sends the
     * autoplay intent if one was requested and broadcasts DOWNLOADED. Only for URIs still pending
     * here does any outcome also lower the count, with the same save and stop at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagulinkinpark.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.KEY");
                if (file != null && file.length() > 0) {
                    String path = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.cydevia.lagulinkinpark.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    if (isPendingDownload(file)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(file, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(file, path);
                }
            } else if ("com.cydevia.lagulinkinpark.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error only settle the download bookkeeping. Clients get no
                // broadcast for them from this receiver.
                final String file = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.KEY");
                if (file != null && file.length() > 0) {
                    if (isPendingDownload(file)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.KEY");
                if (file != null && file.length() > 0) {
                    if (isPendingDownload(file)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores an empty name, a null map, or a name already being saved. The map is put in the
     * static registry under the name before the saver starts, since the intent carries only the
     * name.
     */
    private void startSaving(String from, AudioCacheMap map) {
        if (from == null || from.length() <= 0 || map == null) return;
        if (from.equals(savingFilename) ) return;
        Intent intent = new Intent(this,AudioCacheSaver.class);
        putCacheMap(from,map);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FILENAME",from);
        savingFilename = from;
        // ContextCompat starts a foreground service on API 26 and later and a plain service below
        // that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The status is sent as the enum constant's name, which CacheState.valueOf turns back into the
     * constant.
     */
    private void broadcastStatusChanged(String file, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.STATUS", status.name());
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Clients receive the track URI and the path of the file that was removed.
     */
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for results on the active map and for updater results for other cache files.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the track cached with its file present, so no download starts.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the cache file's name, and is sent for every LOADED path that the loader receiver
     * handles.
     */
    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so clients tell them apart only by the file name.
     */
    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so clients cannot tell which file failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a readable message and the track URI or file name it concerns, under the same action
     * as the generic error.
     */
    void broadcastErrorWithMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagulinkinpark.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.cydevia.lagulinkinpark.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

}
