package com.cydevia.lagulinkinpark;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's own files and registers it under that
 * name with AudioCacheService.putCacheMap, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.cydevia.lagulinkinpark.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.FILENAME");
        String result;
        if (filename == null || filename.length() <= 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(
                        this, filename, AudioCacheService.getDefaultCacheSize()));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.reply(this, PREFIX + result, intent);
    }
}
