package com.elrafen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year of an audio file in the background with the framework's
 * MediaMetadataRetriever.
 */
final class TrackTagsLoader extends AsyncTask<String, Void, TrackTags> {

    final TrackTagsCallback callback;

    TrackTagsLoader(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... paths) {
        // A new retriever for each task, released in finally on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad or missing path throws a RuntimeException here, which is caught below and
            // gives null.
            retriever.setDataSource(paths[0]);
            return new TrackTags(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            );
        } catch (RuntimeException e) {
            // The file is missing or not one that the retriever can read.
            return null;
        } finally {
            try {
                // A failure to release is swallowed so it cannot replace the tags or the null
                // already being returned.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // Runs on the main thread and passes null on as the unreadable-file signal.
        this.callback.onTrackTagsLoaded(tags);
    }
}
