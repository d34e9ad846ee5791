package com.cydevia.lagulinkinpark;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, for a
 * download that ended after the service had switched to another cache file. The registered map of
 * that name is updated if there is one, else the one read from the file (or a new one), and the
 * file is written. SAVED or ERROR follows with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.cydevia.lagulinkinpark.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.cydevia.lagulinkinpark.extra.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.cydevia.lagulinkinpark.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) return;
        AudioCacheSaver.startWorking(this, NOTIFICATION_ID);
        String result = "ERROR";
        try {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            stopForeground(true);
        }
        AudioCacheSaver.reply(this, PREFIX + result, intent);
    }
}
