package com.elrafen;

/**
 * One track of a playlist: its file (a URL or a path), title, description and track type.
 */
public class AudioItem {

    /**
     * Compared with equals, so a null track type is simply not a stream.
     */
    static final String TRACK_TYPE_STREAM = "stream";

    final String file;
    final String title;
    final String description;
    final String trackType;

    /**
     * PlaylistFile.write uses writeUTF, so none of these may be null in a playlist that is saved.
     */
    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A stream plays live and is never cached; its track info is fetched from the stream itself.
     */
    boolean isStream() {
        return TRACK_TYPE_STREAM.equals(this.trackType);
    }
}
