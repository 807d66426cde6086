/*
 * Drives AudioCacheService through SystemHost against a local HTTP server and records every
 * AudioCache broadcast. setUp selects the cache file "cache", runs what that starts, then clears
 * the record so each test sees only its own broadcasts. The tests cover the order of download
 * broadcasts and progress, and refusing an HTML reply. They also cover deleting a file or failing
 * to, downloads that finish after another cache file is selected, merging another map file in, and
 * a load queued behind a save.
 */
package com.elrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService with its saver, loader, downloader and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Suffixes of the broadcast actions; setUp puts the common prefix in front of each to record
     * all of them at once.
     */
    private static final String[] ACTIONS = {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
        "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"};

    private List<Intent> broadcasts;
    private SystemHost host;
    private Application application;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new SystemHost();
        application = host.application;
        service = host.cache.get();
        server = SystemHost.serve();
        String[] actions = new String[ACTIONS.length];
        for (int i = 0; i < ACTIONS.length; i++) {
            actions[i] = "com.elrafen.AudioCache.broadcast." + ACTIONS[i];
        }
        broadcasts = SystemHost.record(actions);
        // The load that selectFile starts is run here and its broadcasts are then cleared, so none
        // of them leak into a test.
        service.selectFile("cache", false);
        host.run();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return SystemHost.url(server, path);
    }

    /** The actions broadcast so far, without their prefix and without STATUS_CHANGE. */
    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // 33 is the length of the prefix "com.elrafen.AudioCache.broadcast.", that is 12 plus
            // 11 plus 10 characters.
            String action = intent.getAction().substring(33);
            if (!action.equals("STATUS_CHANGE")) {
                actions.add(action);
            }
        }
        return actions;
    }

    /** The last broadcast of the action. */
    private Intent find(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Keeping the dot stops one action matching a longer one that merely ends with the
            // same letters; the loop keeps the last match.
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsAreCachedSavedAndLoadedBack() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        // FLAG_IMMUTABLE is given because the intent is only broadcast, never filled in; the test
        // expects an intent with action "play" to have been sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(
            application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(a, false, true, autoplay));
        assertTrue(service.download(b));
        // The progress recorder is registered after both downloads are queued but before they run,
        // so it sees every progress report.
        List<Intent> progress = SystemHost.record("com.elrafen.FileDownloader.broadcast.PROGRESS");
        host.run();
        // The server answers /a.mp3 with its own path, six bytes, so the first report already
        // shows 6 of 6; the file content is checked below.
        assertEquals(6, progress.get(0).getLongExtra("com.elrafen.extra.TOTAL_BYTES", 0));
        assertEquals(6, progress.get(0).getLongExtra("com.elrafen.extra.PROGRESS_BYTES", 0));
        // The two downloads run one after the other, each broadcasting DOWNLOADING then
        // DOWNLOADED, and a single SAVED follows.
        assertEquals("[DOWNLOADING, DOWNLOADED, DOWNLOADING, DOWNLOADED, SAVED]",
            actions().toString());
        assertEquals(CacheItem.Status.DOWNLOADED.name(),
            find("STATUS_CHANGE").getStringExtra("com.elrafen.extra.STATUS"));
        assertEquals("play", shadowOf(application).getBroadcastIntents().get(0).getAction());
        String path = service.getCachePath(a);
        assertTrue(service.isReady(a));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(b).status);
        assertEquals("/a.mp3", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));

        // Downloading a URL already cached broadcasts ALREADY_IN_CACHE. An empty URL is refused
        // with false, and in both cases the service is expected to leave the foreground.
        service.download(a);
        host.run();
        assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Registering null for "cache" after the service is destroyed makes the new service read
        // the map from the saved file, not share the old one.
        host.cache.destroy();
        host.run();
        AudioCacheService.registerCacheMap("cache", null);
        AudioCacheService loaded = new SystemHost().cache.get();
        loaded.selectFile("cache", false);
        host.run();
        assertEquals(path, loaded.getCachePath(a));
        assertTrue(loaded.isInCache(b));
    }

    @Test
    public void anHtmlReplyIsRefusedAndLeavesNoFile() throws Exception {
        // /page.mp3 is served as text/html, so the download is expected to fail with an ERROR
        // whose FILE extra names that type.
        String page = url("/page.mp3");
        service.download(page);
        host.run();
        assertEquals("[DOWNLOADING, ERROR, SAVED]", actions().toString());
        assertTrue(find("ERROR").getStringExtra("com.elrafen.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(service.isInCache(page));
        String path = service.getCachePath(page);
        // Neither the final file nor its ".part" sibling may be left behind.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String a = url("/a.mp3");
        service.download(a);
        host.run();
        String path = service.getCachePath(a);
        assertTrue(service.deleteCachedFile(a));
        host.run();
        assertEquals(path, find("DELETED").getStringExtra("com.elrafen.extra.TO_PATH"));
        assertFalse(new File(path).exists() || service.isInCache(a));

        // A directory with a file inside cannot be removed as a plain file, so deleting it is
        // expected to give unable_to_delete_file and keep the entry.
        File folder = new File(service.cacheMap.getDirectory(), "folder");
        assertTrue(new File(folder, "file").mkdirs());
        service.setCacheFlag("folder", true);
        service.cacheMap.setPath("folder", folder.getPath());
        // deleteCachedFile returns true here even though the delete then fails, so the outcome has
        // to be read from the broadcasts.
        assertTrue(service.deleteCachedFile("folder"));
        host.run();
        assertEquals(application.getString(R.string.unable_to_delete_file, folder.getPath()),
            find("ERROR").getStringExtra("com.elrafen.extra.ERROR_MESSAGE"));
        assertTrue(service.isInCache("folder"));
    }

    @Test
    public void aDownloadForAnotherCacheFileLandsInThatFile() throws Exception {
        String a = url("/a.mp3");
        service.download(a);
        // "other" is selected before the queued download runs, so the finished download is
        // expected in the saved "cache" file and not in the current map.
        service.selectFile("other", false);
        host.run();
        assertFalse(service.isInCache(a));
        assertTrue(actions().contains("DOWNLOADED"));
        assertTrue(AudioCacheMap.load(application, "cache").isInCache(a));

        String page = url("/page.mp3");
        service.selectFile("cache", false);
        // The same switch with a failing download: the service is still expected to leave the
        // foreground.
        service.download(page);
        service.selectFile("other", false);
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMergeLoadFoldsAnotherFileInAndDeletesIt() throws Exception {
        File ours = new File(application.getFilesDir(), "ours.mp3");
        File theirs = new File(application.getFilesDir(), "theirs.mp3");
        assertTrue(ours.createNewFile() && theirs.createNewFile());
        service.setCacheFlag("a", true);
        service.cacheMap.setPath("a", ours.getPath());
        // The old map also lists "a", pointing at a second file, and adds "b", which has no path.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setInCache("a", true);
        old.setPath("a", theirs.getPath());
        old.setInCache("b", true);
        old.save(application, "old");

        Intent merge = new Intent(application, AudioCacheLoader.class)
            .putExtra("com.elrafen.extra.FILENAME", "old")
            .putExtra("com.elrafen.extra.MERGE_AND_DELETE", true);
        // The merge is expected to take "a" from the old map and delete our file with a DELETED
        // broadcast. It should also remove the "old" file and mark that name as not found.
        application.startService(merge);
        host.run();
        assertTrue(service.isInCache("a") && service.isInCache("b"));
        assertEquals(theirs.getPath(), service.getCachePath("a"));
        assertFalse(ours.exists() || application.getFileStreamPath("old").exists());
        assertEquals(ours.getPath(), find("DELETED").getStringExtra("com.elrafen.extra.TO_PATH"));
        assertTrue(AudioCacheService.isMarkedNotFound(application, "old"));

        // With "old" already marked not found, the second merge of a freshly saved "old" is
        // expected to leave the file in place.
        old.save(application, "old");
        application.startService(merge);
        host.run();
        assertTrue(application.getFileStreamPath("old").exists());
    }

    @Test
    public void aLoadAskedForDuringASaveRunsAfterIt() throws Exception {
        // A status change first gives the ONLY_IF_CHANGED save something to write, so it is
        // expected to broadcast SAVED.
        service.setCacheStatus("a", CacheItem.Status.QUEUED);
        // Both commands go straight to the service with start ids 2 and 3. At that point only one
        // started service is expected, and running the work gives SAVED before LOADED.
        host.cache.withIntent(new Intent("com.elrafen.AudioCache.action.SAVE_CACHE")
            .putExtra("com.elrafen.extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        host.cache.withIntent(new Intent("com.elrafen.AudioCache.action.LOAD_CACHE"))
            .startCommand(0, 3);
        assertEquals(1, shadowOf(application).getAllStartedServices().size());
        host.run();
        assertEquals("[SAVED, LOADED]", actions().toString());
    }
}
