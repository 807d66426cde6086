package com.elrafen;

// What a client of the audio cache may ask of it, by the location (URI) of a file.
public interface CacheControl {

    // Told of every status change of a cache entry.
    public interface CacheStatusListener {
        void onStatusChanged (String location, CacheItem.Status status);
    }

    /**
     * Every location is the URI that the cache map is keyed by.
     */
    CacheItem getCacheItem (String location);
    boolean isReady (String location);
    boolean isInCache (String location);
    void setCacheFlag (String location, boolean inCache);
    void setCacheProgress (String location, int progress);
    void setCacheStatus (String location, CacheItem.Status status);
    String getCachePath (String location);
}
