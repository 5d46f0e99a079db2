/*
 * Saves one registered audio cache map to its private file on the worker thread. It then answers
 * SAVED, ERROR or CANCELLED by local broadcast, carrying the request's extras.
 */
package com.ixdevo.naira;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the private file of that
 * name. Started with startForegroundService, so it goes to the foreground first.
 */
public class AudioCacheSaver extends CacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shared with AudioCacheUpdater: it posts a fixed saving notification on the audio_cache
     * channel so the service runs in the foreground.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
        String action = "com.ixdevo.naira.AudioCacheSaver.broadcast.SAVED";
        try {
            // A name with no registered map is treated like a write failure and answers ERROR.
            if (audioCacheMap == null) {
                throw new IOException("No audio cache registered as " + fileName);
            }
            // A cancel that comes before the write leaves the file untouched; one that comes after
            // the write still answers CANCELLED.
            if (!cancelled) {
                audioCacheMap.write(this, fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixdevo.naira.AudioCacheSaver.broadcast.ERROR";
        }
        broadcast(this, cancelled ? "com.ixdevo.naira.AudioCacheSaver.broadcast.CANCELLED" : action, intent);
    }
}
