package com.elrafen;

/**
 * Told on the main thread of the tags that TrackTagsLoader read, null when the file could not be
 * read.
 */
interface TrackTagsCallback {

    /**
     * Even a non-null tags may hold null for each tag the file lacks.
     */
    void onTrackTagsLoaded(TrackTags tags);
}
