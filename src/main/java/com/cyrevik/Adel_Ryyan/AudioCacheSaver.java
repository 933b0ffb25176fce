/*
 * Saves an AudioCacheMap, looked up in AudioCacheService by file name, to a private file and
 * answers with a local broadcast. onCreate moves the service to the foreground before any request
 * is handled, and each request then runs on the worker thread. AudioCacheUpdater reuses write and
 * the notification.
 */
package com.cyrevik.Adel_Ryyan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files, and answers
 * SAVED or ERROR with FILENAME. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service running in the foreground, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification foregroundNotification(Context context) {
        // Ongoing keeps the notification from being swiped away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE overwrites rather than appends, so the file holds only the entries written
        // now.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground promptly or the
        // system raises an error; id 2 differs from AudioCacheUpdater's 3.
        startForeground(2, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // A file name with no registered map, or a write that throws, answers ERROR.
        String result = "ERROR";

        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // FILENAME tells receivers which cache file the SAVED or ERROR answer is about.
        Intent bi = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.example.audioapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
