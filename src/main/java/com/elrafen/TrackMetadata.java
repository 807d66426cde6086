package com.elrafen;

/**
 * What a stream's in-band metadata tells of the track that it is playing now.
 */
final class TrackMetadata {

    /**
     * The text between StreamTitle=' and the next '; which may be empty.
     */
    final String streamTitle;

    TrackMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }
}
