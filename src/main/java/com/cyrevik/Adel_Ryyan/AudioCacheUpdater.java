package com.cyrevik.Adel_Ryyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME
 * (read from its file when no map is registered for it) and saves that file. The answer, SAVED or
 * ERROR, carries the request's extras with KEY and PATH. It is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
        String result = "SAVED";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                try {
                    AudioCacheLoader.read(this, filename, cache);
                } catch (FileNotFoundException e) {
                    // The file is written below
                }
                AudioCacheService.registerCache(filename, cache);
            }

            cache.setCached(key, true);
            cache.setFileName(key, new File(path).getName());
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent bi = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtras(intent.getExtras());
        bi.putExtra("com.example.audioapp.extra.KEY", key);
        bi.putExtra("com.example.audioapp.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
