/*
 * Reads an audio cache file on the worker thread and answers with one local broadcast whose action
 * tells how it went.
 */
package com.ixdevo.naira;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME and registers its map with AudioCacheService.putCache
 * before it answers LOADED. The answers carry FILENAME and MERGE_AND_DELETE from the request.
 */
public class AudioCacheLoader extends CacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
        String action = "com.ixdevo.naira.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap audioCacheMap = AudioCacheMap.read(this, fileName);
            // When cancelled, the map is read but not registered, and the answer is CANCELLED
            // whatever the read gave.
            if (!cancelled) {
                AudioCacheService.putCache(fileName, audioCacheMap);
            }
        } catch (FileNotFoundException e) {
            action = "com.ixdevo.naira.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixdevo.naira.AudioCacheLoader.broadcast.ERROR";
        }
        broadcast(this, cancelled ? "com.ixdevo.naira.AudioCacheLoader.broadcast.CANCELLED" : action, intent);
    }
}
