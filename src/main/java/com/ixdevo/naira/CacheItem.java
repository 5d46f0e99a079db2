/*
 * A mutable record of one cache entry; a new one has no file name, status READY, cached false and
 * zero progress.
 */
package com.ixdevo.naira;

/**
 * One entry of an AudioCacheMap: the file that holds the downloaded audio, inside the map's
 * directory, and how far its download has come.
 */
class CacheItem {

    enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    Status status = Status.READY;
    boolean cached;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
