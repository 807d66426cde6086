/*
 * Launches the main activity through SystemHost and checks it in two ways. The first start is
 * expected to fill the track list from playlist_titles and leave the manager's status at SAVED. A
 * second start after the in-memory playlist is cleared loads the same titles back with status
 * FRESH. A saved playlist of four tracks then checks what each kind of tap shows: a stream's
 * now-playing title, a toast for a reply without metadata, a cached file's tags, or just the
 * description.
 */
package com.elrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The main screen's start, its track list and the track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio543118Test {

    private final SystemHost host = new SystemHost();
    private final Application application = host.application;

    /**
     * Each row item is cast to String, so the list adapter is expected to hold the titles
     * themselves.
     */
    private static List<String> listed(Audio543118 activity) {
        ListView tracks = (ListView) activity.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tracks.getCount(); i++) {
            titles.add((String) tracks.getItemAtPosition(i));
        }
        return titles;
    }

    /**
     * Asserts the latest dialog is still showing before reading it, so a tap that only raised a
     * toast fails here.
     */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the track and lets the work that the tap starts run. */
    private void tap(ListView tracks, int position) throws ClassNotFoundException {
        tracks.performItemClick(null, position, 0);
        // Running the host lets the fetch or tag load started by the tap finish, and its
        // main-thread callback run, before anything is asserted.
        host.run();
    }

    @Test
    public void theFirstStartBuildsThePlaylistAndTheNextLoadsIt() throws Exception {
        ActivityController<Audio543118> first = host.launch();
        List<String> titles = Arrays.asList(
            application.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(titles, listed(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audio543118_PlaylistManager.getStatus(application));
        first.destroy();

        // Clearing the in-memory playlist keeps the second launch from reusing the one the first
        // launch built, so it must read the saved file.
        Audio543118_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles, listed(host.launch().get()));
        assertEquals(PlaylistStatus.FRESH, Audio543118_PlaylistManager.getStatus(application));
    }

    @Test
    public void aTapShowsTheStreamsTheTagsOrTheDescription() throws Exception {
        HttpServer server = SystemHost.serve();
        Playlist playlist = new Playlist("id", "Title");
        // The first two tracks point at the local server: one path serves a stream with a title,
        // the other a page. The last two are file tracks, and only the first of those is marked
        // cached below.
        playlist.tracks.add(new AudioItem(SystemHost.url(server, "/stream"), "Radio", "Live", "stream"));
        playlist.tracks.add(new AudioItem(SystemHost.url(server, "/page"), "Page", "Not live", "stream"));
        playlist.tracks.add(new AudioItem("http://host/cached.mp3", "Cached", "Kept", "file"));
        playlist.tracks.add(new AudioItem("http://host/plain.mp3", "Plain", "Remote", "file"));
        // The playlist file is written before launch so that the activity starts with these four
        // tracks.
        try (DataOutputStream out = new DataOutputStream(application.openFileOutput(
                Audio543118.PLAYLIST_FILENAME, 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        // The shadow retriever has an artist only for /cached.mp3, the path the cache map is given
        // for the cached track.
        ShadowMediaMetadataRetriever.addMetadata(
            "/cached.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        Audio543118 activity = host.launch().get();
        activity.cacheService.setCacheFlag("http://host/cached.mp3", true);
        activity.cacheService.cacheMap.setPath("http://host/cached.mp3", "/cached.mp3");
        ListView tracks = (ListView) activity.findViewById(android.R.id.list);

        tap(tracks, 0);
        assertEquals("Now playing", shown(R.id.track_info_shoutcast));
        assertEquals("Radio", shown(R.id.track_info_title));

        // The /page reply has no icy-metaint header, so TrackInfoFetchTask reports code -1 with
        // the page text. The activity is expected to show a toast and keep that text in lastHtml.
        tap(tracks, 1);
        assertEquals(application.getString(R.string.unable_to_get_track_info),
            ShadowToast.getTextOfLatestToast());
        assertEquals(SystemHost.PAGE, activity.lastHtml);

        tap(tracks, 2);
        assertEquals("An artist", shown(R.id.track_info_artist));
        assertEquals("Kept", shown(R.id.track_info_description));

        // No tags are loaded for the uncached file track, so the artist field is expected to be
        // empty while the description still shows.
        tap(tracks, 3);
        assertEquals("Remote", shown(R.id.track_info_description));
        assertEquals("", shown(R.id.track_info_artist));
        server.stop(0);
    }
}
