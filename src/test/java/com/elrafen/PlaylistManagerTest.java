/*
 * Calls Audio543118_PlaylistManager.onHandleIntent directly, idles the main looper so its
 * broadcasts arrive, and takes the last recorded broadcast as the reply. The current playlist is
 * static state shared with AudioService, so listen clears it before each test. The tests cover a
 * save and load round trip and the load results STALE, NOT_FOUND and ERROR_LOADING. They also
 * cover building a playlist from four resource arrays with a save after it, saving with no
 * playlist or no name, and a cancel that ends the next load and expand.
 */
package com.elrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Audio543118_PlaylistManager loads, expands, saves and cancels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private IntentServiceController<Audio543118_PlaylistManager> manager;

    @Before
    public void listen() {
        // All five of the manager's broadcasts are recorded, so handle can return whichever one an
        // intent produced.
        broadcasts = SystemHost.record(Audio543118_PlaylistManager.BROADCAST_ERROR,
            Audio543118_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
            Audio543118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            Audio543118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        Audio543118_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildIntentService(Audio543118_PlaylistManager.class).create();
    }

    /** Runs the intent as the system would and returns the last broadcast. */
    private Intent handle(Intent intent) {
        // A direct call runs the work on this thread and has finished when it returns; idling the
        // main looper then delivers what it broadcast.
        manager.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If the intent broadcast nothing, this fails with an index error and not with a failed
        // assertion.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent action(String action, String filename) {
        return new Intent(action, null, application, Audio543118_PlaylistManager.class)
            .putExtra(Audio543118_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Shuffle, current track 1 and position 4321 are set so the tests can see them carried through
     * a save, load or expand; repeat is not set.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("id", "Title");
        playlist.tracks.add(new AudioItem("http://host/live", "Live", "A stream", "stream"));
        playlist.tracks.add(new AudioItem("/sdcard/a.mp3", "A", "A file", "file"));
        playlist.shuffle = true;
        playlist.currentTrack = 1;
        playlist.currentPosition = 4321L;
        return playlist;
    }

    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem track = actual.tracks.get(i);
            assertEquals(expected.tracks.get(i).file, track.file);
            assertEquals(expected.tracks.get(i).title, track.title);
            assertEquals(expected.tracks.get(i).description, track.description);
            assertEquals(expected.tracks.get(i).trackType, track.trackType);
        }
    }

    @Test
    public void savedPlaylistLoadsBackFreshAndEqual() {
        Playlist saved = playlist();
        Audio543118_PlaylistManager.setCurrentPlaylist(saved);
        Intent reply = handle(action(Audio543118_PlaylistManager.ACTION_SAVE, "list"));
        assertEquals(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_SAVED, reply.getAction());

        // Clearing the current playlist before the load shows that the result comes from the file.
        Audio543118_PlaylistManager.setCurrentPlaylist(null);
        reply = handle(Audio543118_PlaylistManager.createLoadIntent(application, "list"));
        assertEquals(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_LOADED, reply.getAction());
        assertEquals("id", reply.getStringExtra(Audio543118_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, Audio543118_PlaylistManager.getStatus(application));
        Playlist loaded = Audio543118_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is expected to be the very object AudioService holds.
        assertSame(loaded, AudioService.playlist);
        assertEquals("Title", loaded.title);
        assertTrue(loaded.shuffle);
        assertFalse(loaded.repeat);
        assertEquals(1, loaded.currentTrack);
        assertEquals(4321L, loaded.currentPosition);
        assertSameTracks(saved, loaded);
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        Audio543118_PlaylistManager.setCurrentPlaylist(playlist());
        handle(action(Audio543118_PlaylistManager.ACTION_SAVE, "list"));
        // Sleeping 20 ms makes the file older than the 10 ms limit given below, so the load is
        // refused as STALE with PLAYLIST_NOT_LOADED.
        Thread.sleep(20);
        Intent reply = handle(action(Audio543118_PlaylistManager.ACTION_LOAD, "list")
            .putExtra(Audio543118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, reply.getAction());
        assertEquals("STALE", reply.getStringExtra(Audio543118_PlaylistManager.EXTRA_STATUS));

        reply = handle(Audio543118_PlaylistManager.createLoadIntent(application, "missing"));
        assertEquals("NOT_FOUND", reply.getStringExtra(Audio543118_PlaylistManager.EXTRA_STATUS));

        try (OutputStream out = application.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // A five-byte file that cannot be read back as a playlist is expected to give
            // ERROR_LOADING.
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        reply = handle(Audio543118_PlaylistManager.createLoadIntent(application, "broken"));
        assertEquals("ERROR_LOADING", reply.getStringExtra(Audio543118_PlaylistManager.EXTRA_STATUS));

        // An empty name is reported by BROADCAST_ERROR and not by PLAYLIST_NOT_LOADED, though the
        // status is again ERROR_LOADING.
        reply = handle(Audio543118_PlaylistManager.createLoadIntent(application, ""));
        assertEquals(Audio543118_PlaylistManager.BROADCAST_ERROR, reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(Audio543118_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandBuildsFromTheArraysCarriesStateAndSavesAfter() {
        Playlist before = playlist();
        before.repeat = true;
        Audio543118_PlaylistManager.setCurrentPlaylist(before);
        // The four arrays give files, titles, descriptions and track types; SAVE_AFTER_EXPANDING
        // is expected to add SAVED after EXPANDED.
        handle(action(Audio543118_PlaylistManager.ACTION_EXPAND, "expanded")
            .putExtra(Audio543118_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(Audio543118_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(Audio543118_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.playlist_descriptions)
            .putExtra(Audio543118_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.playlist_track_types)
            .putExtra(Audio543118_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            broadcasts.get(0).getAction());
        assertEquals(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
            broadcasts.get(1).getAction());
        // AudioService still holds the earlier playlist, while the manager's current one is the
        // new list. It carries over shuffle, repeat, current track and position.
        assertSame(before, AudioService.playlist);
        Playlist expanded = Audio543118_PlaylistManager.getCurrentPlaylist();
        String[] titles = application.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);
        // isStream follows the track-type array: the first entry is expected to be a stream and
        // the second not.
        assertTrue(expanded.tracks.get(0).isStream());
        assertFalse(expanded.tracks.get(1).isStream());
        assertTrue(expanded.shuffle && expanded.repeat);
        assertEquals(1, expanded.currentTrack);
        assertEquals(4321L, expanded.currentPosition);

        // Loading "expanded" back shows that the save after expanding wrote the same tracks.
        handle(Audio543118_PlaylistManager.createLoadIntent(application, "expanded"));
        assertSameTracks(expanded, Audio543118_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithoutPlaylistOrNameIsAnError() {
        // listen cleared the current playlist, so this save has nothing to write: it fails with
        // ERROR_SAVING and leaves no file.
        Intent reply = handle(action(Audio543118_PlaylistManager.ACTION_SAVE, "list"));
        assertEquals(Audio543118_PlaylistManager.BROADCAST_ERROR, reply.getAction());
        assertEquals("ERROR_SAVING", reply.getStringExtra(Audio543118_PlaylistManager.EXTRA_STATUS));
        assertFalse(application.getFileStreamPath("list").exists());

        Audio543118_PlaylistManager.setCurrentPlaylist(playlist());
        // A null filename fails the same way and must not leave the manager marked as saving or
        // expanding.
        reply = handle(action(Audio543118_PlaylistManager.ACTION_SAVE, null));
        assertEquals("ERROR_SAVING", reply.getStringExtra(Audio543118_PlaylistManager.EXTRA_STATUS));
        assertFalse(Audio543118_PlaylistManager.isSavingOrExpanding(application));
    }

    @Test
    public void cancelEndsALoadAndAnExpansion() {
        Audio543118_PlaylistManager.setCurrentPlaylist(playlist());
        handle(action(Audio543118_PlaylistManager.ACTION_SAVE, "list"));
        // The cancel goes through onStartCommand and is not handled as work; the next load is then
        // expected to end with BROADCAST_ERROR and CANCELLED_LOADING.
        manager.get().onStartCommand(
            action(Audio543118_PlaylistManager.ACTION_CANCEL, null), 0, 2);

        Intent reply = handle(Audio543118_PlaylistManager.createLoadIntent(application, "list"));
        assertEquals(Audio543118_PlaylistManager.BROADCAST_ERROR, reply.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
            Audio543118_PlaylistManager.getStatus(application));

        // The same single cancel also ends this expand. Its error still carries the playlist id
        // "id", and afterwards the manager is neither loading nor expanding.
        reply = handle(action(Audio543118_PlaylistManager.ACTION_EXPAND, "list"));
        assertEquals(Audio543118_PlaylistManager.BROADCAST_ERROR, reply.getAction());
        assertEquals("id", reply.getStringExtra(Audio543118_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
            Audio543118_PlaylistManager.getStatus(application));
        assertFalse(Audio543118_PlaylistManager.isLoadingOrExpanding(application));
    }
}
