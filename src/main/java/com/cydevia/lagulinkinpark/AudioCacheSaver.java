package com.cydevia.lagulinkinpark;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's own files, then broadcasts SAVED or ERROR with the request's extras. It is started as
 * a foreground service, so it is in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.cydevia.lagulinkinpark.AudioCacheSaver.broadcast.";
    /** Apart from AudioCacheService's own download notification, which must outlive this one. */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startWorking(this, NOTIFICATION_ID);
        String result = "ERROR";
        try {
            String filename = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            stopForeground(true);
        }
        reply(this, PREFIX + result, intent);
    }

    /** Puts the service in the foreground with a notification that the cache is being written. */
    static void startWorking(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /** Broadcasts the result with the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
