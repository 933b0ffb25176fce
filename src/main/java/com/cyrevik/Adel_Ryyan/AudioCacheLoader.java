package com.cyrevik.Adel_Ryyan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files into the map registered
 * under that name (a new map is registered when there is none), and answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Adds the entries of a private cache file to the map.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static void read(Context context, String filename, AudioCacheMap cache) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cache.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        String result = "LOADED";

        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null)
            cache = new AudioCacheMap(null);

        try {
            read(this, filename, cache);
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent bi = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.example.audioapp.extra.FILENAME", filename);
        bi.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
