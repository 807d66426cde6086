package com.elrafen;

/**
 * The tags of a cached audio file; a tag that the file lacks is null.
 */
final class TrackTags {

    final String artist;
    final String album;
    /**
     * The year as the tag's text, not parsed; null when missing.
     */
    final String year;

    TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
