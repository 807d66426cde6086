package com.elrafen;

// One entry of an audio cache map: where the file of a URI is kept and how far it has got.
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Volatile, as items are set and read from more than one thread.
     */
    volatile Status status = Status.READY;
    volatile boolean inCache;
    volatile int progress;
    /**
     * Empty rather than null, so that save can write it.
     */
    volatile String path = "";

    // A fresh entry: ready, not cached, no path.
    public static CacheItem empty () {
        return new CacheItem();
    }
}
