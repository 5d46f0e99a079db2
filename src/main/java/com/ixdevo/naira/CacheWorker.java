/*
 * The base for the cache's IntentServices. Each handles one intent at a time off the main thread
 * and replies with a local broadcast.
 */
package com.ixdevo.naira;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache. Stopped while it works, it ends at its next check of cancelled and
 * answers CANCELLED.
 */
abstract class CacheWorker extends IntentService {

    volatile boolean cancelled;

    CacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before the superclass shuts down so the running onHandleIntent can see it; volatile
        // makes the write visible to that worker thread.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Answers through LocalBroadcastManager with all extras of the given intent.
     */
    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
