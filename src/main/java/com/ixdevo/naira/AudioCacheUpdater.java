/*
 * Runs as a foreground worker that records one finished download in a cache file, then saves that
 * file. The answer is SAVED, ERROR or CANCELLED.
 */
package com.ixdevo.naira;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY cached and DOWNLOADED in the cache file AUDIO_CACHE_FILENAME, which is
 * no longer the current one, and saves that file. Its map is taken from memory where
 * AudioCacheService still holds it, else read from the file.
 */
public class AudioCacheUpdater extends CacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra("com.ixdevo.naira.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixdevo.naira.extra.KEY");
        String action = "com.ixdevo.naira.AudioCacheUpdater.broadcast.SAVED";
        try {
            // Using the registered map means AudioCacheService sees the change too, and the file
            // also gets that map's other in-memory entries.
            AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
            if (audioCacheMap == null) {
                audioCacheMap = AudioCacheMap.read(this, fileName);
            }
            if (!cancelled) {
                // Cached is set before the status, so a status listener on the map already sees
                // the entry as cached.
                audioCacheMap.setCached(key, true);
                audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                audioCacheMap.write(this, fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixdevo.naira.AudioCacheUpdater.broadcast.ERROR";
        }
        broadcast(this, cancelled ? "com.ixdevo.naira.AudioCacheUpdater.broadcast.CANCELLED" : action, intent);
    }
}
