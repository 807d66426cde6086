/*
 * Holds a playlist's tracks and playback position, with two ways to make one. PlaylistFile reads
 * or writes the binary form field by field, in a fixed order that load and write must keep in
 * step, and the file-based constructor copies a loaded PlaylistFile. PlaylistExpander fills a new
 * Playlist from parallel string arrays, and build then copies its playback fields onto it. Both
 * helpers keep a volatile state that another thread may set to CANCELLED, stopping a load or an
 * expansion between tracks.
 */
package com.elrafen;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the playback state that goes with them.
 */
public class Playlist {

    /**
     * Audio543118 passes its playlist file name as this id.
     */
    final String id;
    final String title;
    /**
     * The list object is fixed but its contents are not: the file constructor and the expander add
     * to it after construction.
     */
    final List<AudioItem> tracks;
    boolean shuffle;
    boolean repeat;
    int currentTrack;
    long currentPosition;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.tracks = new ArrayList<AudioItem>();
    }

    /**
     * Makes a playlist from a loaded file.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        // The file's AudioItem objects are added as they are, not copied.
        this(playlistFile.id, playlistFile.title);
        this.tracks.addAll(playlistFile.tracks);
        this.shuffle = playlistFile.shuffle;
        this.repeat = playlistFile.repeat;
        this.currentTrack = playlistFile.currentTrack;
        this.currentPosition = playlistFile.currentPosition;
    }

    /**
     * A playlist as stored in an app-private file. The file holds a format version, the time of
     * writing, the playlist's fields and then its tracks.
     */
    static class PlaylistFile {

        enum PlaylistFileState {
            NEW,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Written first in every file; load rejects any other value without reading further.
         */
        private static final int VERSION = 1;

        /**
         * Volatile, so that a cancel set on another thread is seen by a running load between
         * tracks.
         */
        volatile PlaylistFileState state = PlaylistFileState.NEW;
        /**
         * Set by load from the file, and by write to the time of writing in milliseconds since the
         * epoch.
         */
        long timestamp;
        private String id;
        private String title;
        private boolean shuffle;
        private boolean repeat;
        private int currentTrack;
        private long currentPosition;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistFile() {
        }

        /**
         * The track list is a new list holding the same items, so later additions to the
         * playlist's list do not reach the file.
         */
        PlaylistFile(Playlist playlist) {
            this.id = playlist.id;
            this.title = playlist.title;
            this.shuffle = playlist.shuffle;
            this.repeat = playlist.repeat;
            this.currentTrack = playlist.currentTrack;
            this.currentPosition = playlist.currentPosition;
            this.tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return this.state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the app-private file; a missing file throws FileNotFoundException. A file of
         * another format version ends FAILED; a cancel stops the reading between tracks.
         */
        void load(Context context, String filename) throws IOException {
            this.state = PlaylistFileState.LOADING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)
            ));
            try {
                // On a mismatch it returns with FAILED and nothing else read, and the finally
                // still closes the stream.
                if (in.readInt() != VERSION) {
                    this.state = PlaylistFileState.FAILED;
                    return;
                }
                this.timestamp = in.readLong();
                this.id = in.readUTF();
                this.title = in.readUTF();
                this.shuffle = in.readBoolean();
                this.repeat = in.readBoolean();
                this.currentTrack = in.readInt();
                this.currentPosition = in.readLong();
                // The count comes from the file; a count larger than the tracks actually stored
                // ends in an EOFException.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // Checked before each track, so a cancel leaves the tracks read so far in the
                    // list and the state CANCELLED.
                    if (this.isCancelled()) {
                        return;
                    }
                    // Arguments are evaluated left to right, so the four strings are read in the
                    // order write put them: file, title, description, track type.
                    this.tracks.add(new AudioItem(
                        in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()
                    ));
                }
                // A cancel that comes after the last track still wins over DONE.
                if (!this.isCancelled()) {
                    this.state = PlaylistFileState.DONE;
                }
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist with the time of writing as its timestamp.
         */
        void write(DataOutputStream out) throws IOException {
            // Kept on this object as well as written, so the timestamp matches the file
            // afterwards.
            this.timestamp = System.currentTimeMillis();
            out.writeInt(VERSION);
            out.writeLong(this.timestamp);
            // writeUTF throws NullPointerException on a null string, so the id, the title and
            // every track field must be non-null.
            out.writeUTF(this.id);
            out.writeUTF(this.title);
            out.writeBoolean(this.shuffle);
            out.writeBoolean(this.repeat);
            out.writeInt(this.currentTrack);
            out.writeLong(this.currentPosition);
            // The count goes before the tracks, as load reads it.
            out.writeInt(this.tracks.size());
            for (AudioItem track : this.tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.trackType);
            }
        }
    }

    /**
     * Builds a new playlist from string arrays, one track a row. cancel() may come from another
     * thread and stops an addTracks that is running.
     */
    static class PlaylistExpander {

        enum ExpanderState {
            STARTED,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        /**
         * Volatile because cancel may be called from another thread while addTracks runs.
         */
        volatile ExpanderState state = ExpanderState.STARTED;
        /**
         * Playback fields for the built playlist, set by the caller before build; they default to
         * false and zero.
         */
        boolean shuffle;
        boolean repeat;
        int currentTrack;
        long currentPosition;
        private final Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.playlist = new Playlist(id, title);
        }

        PlaylistExpander addTracks(
            String[] files, String[] titles, String[] descriptions, String[] trackTypes
        ) {
            this.state = ExpanderState.EXPANDING;
            // All four arrays are indexed up to the files array's length: a shorter array throws
            // ArrayIndexOutOfBoundsException, and a longer one's extra rows are ignored.
            for (int i = 0; i < files.length; i++) {
                // A cancel stops before the next row; rows added so far stay, and build still
                // returns the partial playlist.
                if (this.isCancelled()) {
                    return this;
                }
                this.playlist.tracks.add(new AudioItem(
                    files[i], titles[i], descriptions[i], trackTypes[i]
                ));
            }
            return this;
        }

        /**
         * Returns the same Playlist object on every call.
         */
        Playlist build() {
            this.playlist.shuffle = this.shuffle;
            this.playlist.repeat = this.repeat;
            this.playlist.currentTrack = this.currentTrack;
            this.playlist.currentPosition = this.currentPosition;
            // A cancelled expander keeps CANCELLED, so isCancelled tells a partial playlist from a
            // full one.
            if (!this.isCancelled()) {
                this.state = ExpanderState.EXPANDED;
            }
            return this.playlist;
        }

        void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
