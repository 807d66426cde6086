package com.elrafen;

/**
 * The playback side's hooks that Audio543118_PlaylistManager calls. No playback engine is part of
 * this app: the hooks keep the playlist that playback is to follow.
 */
final class AudioService {

    /**
     * Volatile, so that any thread reading it sees the playlist last set by either hook.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Called with the playlist as it was before the expansion replaced it.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
