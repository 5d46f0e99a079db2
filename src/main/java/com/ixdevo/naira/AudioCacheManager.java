/*
 * Declares the operations on audio cache entries, each keyed by its source URI, plus a listener.
 */
package com.ixdevo.naira;

import android.app.PendingIntent;

interface AudioCacheManager {

    /**
     * Told the URI and its new status whenever an entry's status is set.
     */
    interface AudioCacheListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean replace, boolean playAfter, PendingIntent playAfterIntent);

    CacheItem getItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    boolean delete(String fromUri);

    void setPinned(String fromUri, boolean pinned);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);
}
