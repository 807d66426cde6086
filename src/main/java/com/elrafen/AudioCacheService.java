/*
 * Runs as an Android service that keeps each file's cache map reachable by file name in a static
 * registry, which the saver and loader services are told about only through the file name in their
 * intents. Commands reach onStartCommand as start, save, load, download or delete actions, and the
 * service starts the matching helper service and turns the helper's local broadcasts into its own.
 * savingFileName and loadingFileName hold the file each helper is working on, so repeated requests
 * are dropped, and a load asked for during a save waits in pendingFileName until the saver reports
 * back. Download requests raise activeDownloads and hold the service in the foreground; counted
 * downloads that finish, are cancelled or fail lower it, and at zero the current map is saved if
 * it changed and the foreground is left.
 */
package com.elrafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the cache map of the currently selected file and coordinates the
// saver, loader, updater and downloader services through local broadcasts.
public class AudioCacheService extends Service implements CacheControl {
    
    /**
     * Static, so the maps outlive any one service instance. Created lazily as a ConcurrentHashMap,
     * which takes neither null keys nor null values; that is why registerCacheMap turns a null map
     * into a removal. startSave puts the map here before handing the saver only the file name, and
     * the loader receiver reads a loaded map back from here by name.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;
    
    /**
     * Null or empty names are ignored. A non-null map replaces any map already stored under the
     * name, and a null map removes the entry, so passing null unregisters a file.
     */
    public static void registerCacheMap (String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) return;
        if (map != null) {
            cacheRegistry.put (fileName, map);
        }
        else {
            cacheRegistry.remove (fileName);
        }
    }
    
    /**
     * Returns null for a null or empty name, before anything has been registered, and for a name
     * with no entry.
     */
    public static AudioCacheMap findCacheMap (String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        if (cacheRegistry == null) return null;
        return cacheRegistry.get (fileName);
    }
    
    /**
     * Set in onCreate. All receivers are registered with it and all outgoing broadcasts go through
     * it, so they are delivered only inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once in getDownloadNotification and reused; each use overwrites the content text and
     * progress before build().
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * URIs whose end this service waits for in order to lower activeDownloads. Being a set, a URI
     * is held at most once. It is set back to null whenever it empties, which is why every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of requests holding the service in the foreground. Every path that lowers it clamps at
     * zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    
    /**
     * Empty until selectFile runs. startDownload sends it with each request as
     * AUDIO_CACHE_FILENAME, and the downloader receiver compares that extra with this field to
     * decide whether a broadcast belongs to the selected file.
     */
    String currentFileName = "";
    /**
     * File name of the save in flight, or empty when none runs; saver broadcasts naming any other
     * file are ignored.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or empty; startLoad refuses to start a second load for the
     * same name while it is set.
     */
    private String loadingFileName;
    /**
     * A load deferred because a save was running; any saver outcome (saved, cancelled, error)
     * starts it.
     */
    private String pendingFileName = "";
    
    private CacheControl.CacheStatusListener listener;
    
    /**
     * Times in milliseconds since the epoch; hasUnsavedChanges is true only when lastChangeTime is
     * later than lastSaveTime. Example: a save starts at 1000, a status changes at 1500, the saver
     * reports at 2000; lastSaveTime becomes 1000, and 1500 > 1000 keeps the map marked unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    
    /**
     * Given to every map this service makes current, so a delete reported by the map becomes a
     * DELETED broadcast on success or an ERROR broadcast carrying a message on failure.
     */
    private AudioCacheMap.CacheMapListener cacheListener = new AudioCacheMap.CacheMapListener () {
        public final void onDeleted (String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted (fromUri, toPath);
            }
            else {
                // The failed path is formatted into the localized message, and the URI travels in
                // the FILE extra.
                String errorMessage = getString (R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage (fromUri, errorMessage);
            }
        }
    };
    
    /**
     * The first map exists from construction with only the delete listener; onCreate attaches
     * statusForwarder to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap (cacheListener);
    
    /**
     * Every status change in the current map passes through here. Stamping lastChangeTime first is
     * what makes the next saveIfChanged write the map.
     */
    private CacheControl.CacheStatusListener statusForwarder = new CacheControl.CacheStatusListener () {
        public final void onStatusChanged (String location, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elrafen.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum name, so receivers must turn the string back into a
            // CacheItem.Status themselves.
            intent.putExtra ("com.elrafen.extra.STATUS", status.name());
            intent.putExtra ("com.elrafen.extra.FILE", location);
            broadcastManager.sendBroadcast (intent);
            // The optional listener is called after the broadcast has been sent.
            if (listener != null) {
                listener.onStatusChanged (location, status);
            }
        }
    };
    
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles the three saver outcomes. Each one must name savingFileName to be acted on, clears
     * it, and then starts any load deferred in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver () {
            super();
        }
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrafen.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
                // A report for a save that was replaced by a later startSave for another name
                // fails this check and is dropped.
                if (fileName == null || ! fileName.equals (savingFileName)) return;
                // The save counts from when it started, so a change made while it ran is still
                // unsaved.
                lastSaveTime = saveStartTime;
                // Rebroadcast the event as this service's own SAVED broadcast.
                Intent newIntent = new Intent();
                newIntent.setAction("com.elrafen.AudioCache.broadcast.SAVED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra ("com.elrafen.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast (newIntent);
                // Cleared so startSave accepts another save for this name.
                savingFileName = "";
                // The deferred load starts now; the following assignment also clears the name when
                // startLoad returned early because that file was already loading.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad (pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.elrafen.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
                if (fileName == null || ! fileName.equals (savingFileName)) return;
                // No save time is recorded on cancel, so any changes stay marked unsaved and a
                // later saveIfChanged will try again.
                broadcastCancelled (fileName);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad (pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.elrafen.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
                if (fileName == null || ! fileName.equals (savingFileName)) return;
                // Reported with an empty FILE extra; as with a cancel, lastSaveTime is left alone.
                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad (pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }
    
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles loader outcomes for two kinds of load: a plain load of the selected file, and a
     * merge-and-delete load, where a map loaded for another file is adopted as the current map and
     * that file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver () {
            super();
        }
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrafen.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
                // A LOADED broadcast without a file name is ignored.
                if (fileName == null || fileName.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra ("com.elrafen.extra.MERGE_AND_DELETE", false);
                
                if (mergeAndDelete) {
                    // A merge load naming the selected file itself is ignored.
                    if (fileName.equals (currentFileName)) return;
                    // The loaded cache map belongs to another file: it
                    // absorbs the current cache, becomes the current one,
                    // and the old cache file is deleted here.
                    AudioCacheMap newCacheMap = findCacheMap (fileName);
                    // Without a registered map for the loaded name there is nothing to adopt, and
                    // nothing is broadcast.
                    if (newCacheMap == null) return;
                    
                    // The adopted map must report deletes and status changes to this service just
                    // as the old map did.
                    newCacheMap.deleteListener = cacheListener;
                    newCacheMap.statusListener = statusForwarder;

                    // merge is called on the loaded map with the current map as its argument; it
                    // is skipped when both are the same object.
                    if (newCacheMap != cacheMap && cacheMap != null) {
                        // We need to merge the current cache to the newly
                        // loaded one returned from the loader.
                        newCacheMap.merge (cacheMap);
                    }
                    cacheMap = newCacheMap;
                    // The current file name now points at the adopted map, while the loaded name's
                    // registry entry is removed further down.
                    registerCacheMap (currentFileName, cacheMap);
                    
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete runs in the background and its result is ignored.
                    File file = getFileStreamPath (fileName);
                    String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleter deleteTask = new FileDeleter (new FileDeleter.FileDeleteListener() {
                            public final void onComplete (boolean success) {
                            }
                        });
                        deleteTask.execute (filePath);
                    }
                    
                    // The loaded name is recorded in preferences so isMarkedNotFound reports true
                    // for it from now on.
                    markNotFound (AudioCacheService.this, fileName);
                    if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                        cacheRegistry.remove (fileName);
                    }
                }
                else {
                    // A plain load for a file that is no longer selected is dropped.
                    if (! fileName.equals (currentFileName)) return;
                    // selectFile looks the name up in the registry. A found map becomes current,
                    // and the previous map is merged into it because rememberPrevious is true. If
                    // no map is found, a fresh one is made, but its startLoad returns early
                    // because loadingFileName still holds this name here.
                    selectFile (fileName, true);
                    // A load that was queued behind a save is now satisfied.
                    if (fileName.equals (pendingFileName)) pendingFileName = "";
                }

                // Both kinds of load count as a change, so the next saveIfChanged writes the
                // resulting map.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded (fileName); 
                
                // Only a plain load clears loadingFileName; after a merge load, whatever load is
                // tracked stays tracked.
                if (! mergeAndDelete) loadingFileName = "";
            }
            else if ("com.elrafen.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
                // A cancel for any name other than the tracked load is ignored.
                if (fileName == null || ! fileName.equals (loadingFileName)) return;
                broadcastCancelled (fileName);
                loadingFileName = "";
            }
            else if ("com.elrafen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.elrafen.extra.MERGE_AND_DELETE", false);
                // For a merge load the file is marked as not found whether
                // or not it is the currently loaded one.
                if (mergeAndDelete) {
                    markNotFound (AudioCacheService.this, fileName);
                }
                else {
                    // A plain load whose file is missing is reported as a generic error.
                    if (fileName == null || ! fileName.equals (loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.elrafen.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.elrafen.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads end here with no broadcast and no state change.
                if (mergeAndDelete) return;
                if (fileName == null || ! fileName.equals (loadingFileName)) return;
                broadcastError();
                loadingFileName = "";
            }
        }
    }
    
    /**
     * Applies downloader broadcasts to the current map and maintains the counter. A broadcast
     * updates the map when it was sent for the selected file, or when the current map reports the
     * URI as ready; a finished download for another file is also handed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver () {
            super();
        }
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            String currentFileNameExtra = intent.getStringExtra ("com.elrafen.extra.AUDIO_CACHE_FILENAME");
            // The extra was stamped by startDownload with the file selected at request time, so
            // this is false once another file has been selected.
            boolean isCurrent = currentFileNameExtra != null && currentFileNameExtra.equals (currentFileName);
            if ("com.elrafen.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
                String fromUri = intent.getStringExtra ("com.elrafen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                
                if (isCurrent || cacheMap.isReady (fromUri)) {
                    String path = intent.getStringExtra ("com.elrafen.extra.TO_PATH");
                    cacheMap.setStatus (fromUri, CacheItem.Status.DOWNLOADING);
                    // Recording the URI lets its later DOWNLOADED, CANCELLED or ERROR broadcast
                    // lower activeDownloads even after another file has been selected.
                    addPendingDownload (fromUri);
                    
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.elrafen.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra ("com.elrafen.extra.FROM_URI", fromUri);
                    newIntent.putExtra ("com.elrafen.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast (newIntent);
                }
            }
            if ("com.elrafen.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.elrafen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                
                if (isCurrent || cacheMap.isReady (fromUri)) {
                    String path = intent.getStringExtra ("com.elrafen.extra.TO_PATH");
                    // The in-cache flag is set before the status, so anything reacting to
                    // DOWNLOADED already finds the entry marked as cached.
                    cacheMap.setInCache (fromUri, true);
                    cacheMap.setStatus (fromUri, CacheItem.Status.DOWNLOADED);
    
                    // The caller's autoplay intent is fired once the file is in place; an intent
                    // that was already cancelled is silently skipped.
                    boolean autoplay = intent.getBooleanExtra ("com.elrafen.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra ("com.elrafen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    
                    // Must be decided before the URI is removed from the set below, since removal
                    // makes isPendingDownload false.
                    boolean decrement = isCurrent || isPendingDownload (fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove (fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded (fromUri, path);
                    if (decrement) {
                        activeDownloads--;
                        // When the last counted download ends, the counter is clamped to zero, the
                        // map is saved if it changed, and stopForeground(true) also removes the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
                
                // A download for another file's cache is handed to the
                // updater service.
                if (! isCurrent) {
                    String path = intent.getStringExtra ("com.elrafen.extra.TO_PATH");
    
                    // All three values are needed by the updater; if any one is missing, the
                    // handler ends without forwarding.
                    if (currentFileNameExtra == null || currentFileNameExtra.isEmpty()) {
                        return;
                    }
                    if (fromUri == null || fromUri.isEmpty()) {
                        return;
                    }
                    if (path == null || path.isEmpty()) {
                        return;
                    }
    
                    // An explicit intent to the updater carrying every extra of the downloader's
                    // broadcast, plus the target cache file, key and path.
                    // ContextCompat.startForegroundService uses startForegroundService on Android
                    // 8.0 and later and startService before that. A URI that the current map also
                    // reports ready is updated above and forwarded here as well.
                    Intent newIntent = new Intent ("com.elrafen.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) newIntent.putExtras (intent.getExtras());
                    newIntent.putExtra ("com.elrafen.extra.AUDIO_CACHE_FILENAME", currentFileNameExtra);
                    newIntent.putExtra ("com.elrafen.extra.KEY", fromUri);
                    newIntent.putExtra ("com.elrafen.extra.PATH", path);
                    ContextCompat.startForegroundService (AudioCacheService.this, newIntent);
                }
            }
            else if ("com.elrafen.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String fromUri = intent.getStringExtra ("com.elrafen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                
                if (isCurrent || cacheMap.isReady (fromUri)) {
                    // Byte counts default to 0 when missing and are cast to int for the
                    // notification. Example: 1,200,000 of 4,800,000 bytes shows a bar at one
                    // quarter.
                    long numBytes = intent.getLongExtra ("com.elrafen.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra ("com.elrafen.extra.TOTAL_BYTES", 0);
                    
                    // Show only the file name part of the target path.
                    String contentText = intent.getStringExtra ("com.elrafen.extra.TO_PATH");
                    if (contentText == null) contentText = "";
                    // Example: "/data/cache/song.mp3" becomes "song.mp3". A backslash is searched
                    // only when no slash is present, and a string with neither separator is shown
                    // whole.
                    int ix = contentText.lastIndexOf ('/');
                    if (ix < 0) ix = contentText.lastIndexOf ('\\');
                    if (ix >= 0) contentText = contentText.substring (ix + 1);
                    
                    Notification notification =
                        getDownloadNotification().setContentText (contentText)
                            .setProgress ((int) totalBytes, (int) numBytes, false).build();
                    // Uses the same id that startForeground used, so each update replaces the
                    // foreground notification.
                    notificationManager.notify (R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elrafen.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.elrafen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                if (isCurrent || cacheMap.isReady (fromUri)) {
                    // The cancelled status is recorded only where the current map tracks the URI.
                    cacheMap.setStatus (fromUri, CacheItem.Status.CANCELLED);
                }
                // Only downloads counted by this service lower activeDownloads, also after another
                // file has been selected.
                if (isCurrent || isPendingDownload (fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
            else if ("com.elrafen.FileDownloader.broadcast.ERROR".equals (action)) {
                String fromUri = intent.getStringExtra ("com.elrafen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                
                // A non-empty message from the downloader is rebroadcast in the FILE extra;
                // otherwise broadcastError sends an empty FILE extra.
                if (isCurrent || cacheMap.isReady (fromUri)) {
                    cacheMap.setStatus (fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra ("com.elrafen.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.elrafen.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra ("com.elrafen.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast (newIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
                // Same release rule as for a cancel: only downloads counted by this service lower
                // the counter.
                if (isCurrent || isPendingDownload (fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles the updater's outcomes for downloads that were handed over from another file's
     * cache, identified by the KEY extra. Only URIs still in pendingDownloads lower the counter; a
     * SAVED result is broadcast as DOWNLOADED in either case.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver () {
            super();
        }
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrafen.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.elrafen.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String path = intent.getStringExtra ("com.elrafen.extra.PATH");
                // Autoplay is fired here too, because the extras copied into the updater intent
                // include the downloader's autoplay values.
                boolean autoplay = intent.getBooleanExtra ("com.elrafen.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra ("com.elrafen.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPendingDownload (fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded (fromUri, path);
                
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
                else {
                    // A URI this service is not waiting for is still reported as downloaded, but
                    // the counter is left untouched.
                    broadcastDownloaded (fromUri, path);
                }
            }
            else if ("com.elrafen.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.elrafen.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPendingDownload (fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
            else if ("com.elrafen.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                String fromUri = intent.getStringExtra ("com.elrafen.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPendingDownload (fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
        }
    }

    /**
     * Sets up the broadcast manager, the notification channel and the four receivers. Each
     * receiver is created only when its field is null, and onDestroy sets the fields back to null,
     * so a receiver is registered once per service lifetime.
     */
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance (this);
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The id "audio_cache" must match the
        // one getDownloadNotification passes to its builder; the channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString (R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                new NotificationChannel ("audio_cache",
                        channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET); 
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }
        
        // Replaces a null map or the shared EMPTY map with a fresh one, so the status forwarder is
        // never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap (cacheListener);
        }
        cacheMap.statusListener = statusForwarder;
        
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.elrafen.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction ("com.elrafen.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction ("com.elrafen.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction ("com.elrafen.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction ("com.elrafen.FileDownloader.broadcast.ERROR");
            // Every broadcast this service acts on is sent with CATEGORY_DEFAULT, matching this
            // filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver (downloaderReceiver, intentFilter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.elrafen.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction ("com.elrafen.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction ("com.elrafen.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver (saverReceiver, intentFilter);
                // No save is tracked when the receiver starts.
                savingFileName = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.elrafen.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction ("com.elrafen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction ("com.elrafen.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction ("com.elrafen.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver (loaderReceiver, intentFilter);
                // No load is tracked when the receiver starts.
                loadingFileName = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.elrafen.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction ("com.elrafen.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction ("com.elrafen.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver (updaterReceiver, intentFilter);
            }
        }
    }
    
    /**
     * Dispatches on the intent's action. Save and load default to the selected file when no
     * FILENAME extra is given; actions that match no branch do nothing.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction();
            
        // Start command: nothing to do beyond having the service running.
        if (action.equals ("com.elrafen.AudioCache.action.START")) {
        }
        
        // Save command, called when it is necessary to serialize the cache
        // manager's current state to disk.
        else if (action.equals ("com.elrafen.AudioCache.action.SAVE_CACHE")) {
            // If both the extra and currentFileName are empty, fileName stays empty and startSave
            // returns without saving.
            String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
            if (fileName == null || fileName.length() <= 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only while a change is newer than the last
            // save. Example: last change at 1500, last save at 1000, so the save runs; with both
            // at 1000 it is skipped.
            boolean onlyIfChanged = intent.getBooleanExtra ("com.elrafen.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                startSave (fileName, cacheMap);
            }
        }

        // Load command, called to load a file's cache state, defaulting
        // to the current file.
        else if (action.equals ("com.elrafen.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
            if (fileName == null || fileName.length() <= 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // A load asked for while a save runs waits until the saver reports back.
            if (savingFileName != null && savingFileName.length() > 0) pendingFileName = fileName;
            else startLoad (fileName);
        }

        // Set item command: not handled here.
        else if (action.equals ("com.elrafen.AudioCache.action.SET_ITEM")) {
        }

        // Download command, called when a cloud resource needs to be cached
        // locally.
        else if (action.equals ("com.elrafen.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE becomes startDownload's replace flag, which skips the already-in-cache
            // check.
            String fromUri = intent.getStringExtra ("com.elrafen.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra ("com.elrafen.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra ("com.elrafen.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra ("com.elrafen.extra.AUTOPLAY_INTENT");
            startDownload (fromUri, overwrite, autoplay, autoplayIntent);
        }

        // Delete command, called when a cached resource needs to be deleted
        // from local storage; the file is deleted in the background.
        else if (action.equals ("com.elrafen.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra ("com.elrafen.extra.FROM_URI");
            // The returned flag is ignored here; the outcome reaches listeners through the DELETED
            // or ERROR broadcast.
            deleteCachedFile (fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }
    
    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     */
    @Override public boolean onUnbind (Intent intent) {
        return true;
    }
    
    // Saves the current file's cache map if it changed since the last save.
    private void saveIfChanged() {
        // Uses the same timestamp comparison as hasUnsavedChanges, so a save that was cancelled or
        // failed leaves the map eligible here.
        if (! hasUnsavedChanges()) return;
        startSave (currentFileName, cacheMap);
    }
    
    /**
     * Saves the current map under any given name, without the unsaved-change check.
     */
    final void save (String fileName) {
        startSave (fileName, cacheMap);
    }
    
    /**
     * Starts the saver for one map under one name. Empty names, a null map, and a repeat of the
     * save already in flight are ignored. A save for a different name while one runs replaces
     * savingFileName, so only the newer save's broadcasts are acted on: with A saving,
     * startSave(B) makes A's SAVED fail the name check.
     */
    private void startSave (String fileName, AudioCacheMap map) {
        
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        if (fileName.equals (savingFileName)) return;
        
        Intent serviceIntent = new Intent (this, AudioCacheSaver.class);
        // The map is registered before the saver starts, because the intent carries only the name;
        // this also replaces any other map registered under that name.
        registerCacheMap (fileName, map);
        serviceIntent.putExtra ("com.elrafen.extra.FILENAME", fileName);
        // guard against duplicate save calls for the same file
        savingFileName = fileName;
        // The start time, not the finish time, becomes lastSaveTime when SAVED arrives.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService (this, serviceIntent);
    }

    /**
     * Starts the loader for one file name. Empty names and the name already loading are ignored;
     * the loader is started with startService, not as a foreground service.
     */
    final void startLoad (String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals (loadingFileName)) return;
        Intent serviceIntent = new Intent (this, AudioCacheLoader.class);
        serviceIntent.putExtra ("com.elrafen.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService (serviceIntent);
        // The pending file's load has now been requested.
        if (fileName.equals (pendingFileName)) {
            pendingFileName = "";
        }
    }
    
    /**
     * Makes fileName current. A map already registered under that name is adopted, with listeners
     * attached and, when rememberPrevious is true, the old map merged into it. Otherwise a fresh
     * map is registered under the name and a load is requested. With rememberPrevious false the
     * old map is dropped without merging.
     */
    final void selectFile (String fileName, boolean rememberPrevious) {
        AudioCacheMap newCacheMap = findCacheMap (fileName);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap (cacheListener);
            cacheMap.statusListener = statusForwarder;
            // Registered before the load is started, so the name resolves to a map while the load
            // is still running.
            registerCacheMap (fileName, cacheMap);
            startLoad (fileName);
        }
        else {
            newCacheMap.deleteListener = cacheListener;
            newCacheMap.statusListener = statusForwarder;

            if (rememberPrevious && cacheMap != null) {
                if (newCacheMap != cacheMap) {
                    newCacheMap.merge (cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        // Set last in both branches, so currentFileName still names the old file while the maps
        // change.
        currentFileName = fileName;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change stamped in the same millisecond as the save start counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * The set is created on first use because it is dropped to null whenever it empties.
     */
    private void addPendingDownload (String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add (fromUri);
    }
    
    final boolean isPendingDownload (String fromUri) {
        // Null-safe for both an absent set and a null URI, which always give false.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains (fromUri);
    }
    
    /**
     * A plain download that keeps an existing cached copy and does not autoplay.
     */
    public final boolean download (String fromUri) {
        return startDownload (fromUri, false, false, null);
    }
    
    /**
     * Builds the builder on first use for the "audio_cache" channel: ongoing, alerting only once,
     * no timestamp, with the system download icon.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            String notificationTitle = getString (R.string.status_downloading);
            notificationBuilder =
                new NotificationCompat.Builder (getApplicationContext(),
                        "audio_cache")
                    .setContentTitle (notificationTitle).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Returns true when the URI is already pending (without counting it again), when a cached file
     * already exists, or when the downloader was started. Returns false with no current map, an
     * empty URI, or storage unavailable; every false return first releases the count taken below.
     */
    public final boolean startDownload (String fromUri, boolean replace, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload (fromUri)) return true;
        
        // this builder is reused for every notification, with
        // progress updates sent as they come in.
        Notification notification = getDownloadNotification().setContentText("").build();
        // The counter goes up and the service enters the foreground before the checks below; a
        // request that starts no download lowers it again and leaves the foreground when it is the
        // last.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (! replace) {
                // If the cache map has the entry and its file exists, report
                // it as already in the cache instead of downloading again.
                boolean entryExists = cacheMap.isInCache (fromUri);
                if (entryExists) {
                    String localPath = cacheMap.getPath (fromUri);
                    File file = new File (localPath);
                    if (file.exists()) {
                        cacheMap.setStatus (fromUri, CacheItem.Status.READY);
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.elrafen.AudioCache.broadcast.ALREADY_IN_CACHE");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra ("com.elrafen.extra.FROM_URI", fromUri);
                        newIntent.putExtra ("com.elrafen.extra.TO_PATH", localPath);
                        broadcastManager.sendBroadcast (newIntent);
                        // This request was counted above, so it is released here without saving,
                        // since no download ran.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground (true);
                        }
                        return true;
                    }
                }
            }
            
            // With storage unavailable, the request falls through to the release at the end and
            // returns false.
            if (StorageUtil.isStorageAvailable()) {
                // QUEUED is set before the downloader starts; the downloader's broadcasts later
                // move it to DOWNLOADING and beyond.
                cacheMap.setStatus (fromUri, CacheItem.Status.QUEUED);
                File file = new File (cacheMap.getDirectory());
                // The result of mkdirs is ignored, so a directory that already exists does not
                // stop the request.
                file.mkdirs();
                // A fresh path is created and stored in the map, then read back from the map for
                // the intent.
                String localPath = cacheMap.createPath (fromUri);
                cacheMap.setPath (fromUri, localPath);
                Intent serviceIntent = new Intent (this, FileDownloader.class);
                serviceIntent.putExtra ("com.elrafen.extra.FROM_URI", fromUri);
                serviceIntent.putExtra ("com.elrafen.extra.TO_PATH", cacheMap.getPath (fromUri));
                // Asks the downloader for audio, and lists "text/html" as a type it must not
                // accept.
                serviceIntent.putExtra ("com.elrafen.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra ("com.elrafen.extra.AUTOPLAY", autoplay);
                // Stamps the file selected now, so the receiver can later tell whether the
                // broadcasts still belong to the current map.
                serviceIntent.putExtra ("com.elrafen.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra ("com.elrafen.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra ("com.elrafen.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                
                // Always false whatever replace was; replace only decides whether the in-cache
                // check above is skipped.
                serviceIntent.putExtra ("com.elrafen.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add ("text/html");
                serviceIntent.putStringArrayListExtra ("com.elrafen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                
                startService (serviceIntent);
                // The URI is marked pending only after the downloader has been asked to start, and
                // it stays counted until one of its end broadcasts arrives.
                addPendingDownload (fromUri);
                return true;
            }
        }
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground (true);
        }
        return false;
    }
    
    /**
     * Returns false when there is no map, the URI is empty, storage is unavailable, or the URI is
     * not marked cached. Returns true when the entry has an empty path (flag left set), when the
     * file is already gone (flag cleared, status READY), or once the background delete has
     * started; the delete's outcome arrives later by broadcast.
     */
    public final boolean deleteCachedFile (final String fromUri) {

        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (! StorageUtil.isStorageAvailable()) return false;
        if (! cacheMap.isInCache (fromUri)) return false;
        final String path = cacheMap.getPath (fromUri);
        if (path == null || path.length() <= 0) return true;
        File file = new File (path);
        if (! file.exists()) {
            cacheMap.setInCache (fromUri, false);
            cacheMap.setStatus (fromUri, CacheItem.Status.READY);
            return true;
        }
        
        // Delete the file in the background, then clear the cache flag and
        // broadcast the deletion if successful, or an error if not.
        FileDeleter deleteTask = new FileDeleter (new FileDeleter.FileDeleteListener() {
            public final void onComplete (boolean success) {
                if (success) {
                    // The flag is cleared only after the file is really gone, so a failed delete
                    // leaves the entry marked as cached.
                    cacheMap.setInCache (fromUri, false);
                    cacheMap.setStatus (fromUri, CacheItem.Status.READY);
                    broadcastDeleted (fromUri, path);
                }
                else {
                    String errorMessage = getString (R.string.unable_to_delete_file, path);
                    broadcastErrorMessage (fromUri, errorMessage);
                }
            }
        });
        deleteTask.execute (path);
        return true;
    }
    
    //////////////////////////////////////////
    // CacheControl methods
    //////////////////////////////////////////

    public final CacheItem getCacheItem (String location) {
        if (cacheMap != null) {
            return cacheMap.getItem (location);
        }
        return CacheItem.empty();
    }
    public final boolean isReady (String location) {
        if (cacheMap != null) {
            return cacheMap.isReady (location);
        }
        return false;
    }
    public final boolean isInCache (String location) {
        if (cacheMap != null) {
            return cacheMap.isInCache (location);
        }
        return false;
    }
    public final void setCacheFlag (String location, boolean inCache) {
        if (cacheMap != null) {
            cacheMap.setInCache (location, inCache);
        }
    }
    public final void setCacheProgress (String location, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress (location, progress);
        }
    }
    public final void setCacheStatus (String location, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus (location, status);
        }
    }
    public final String getCachePath (String location) {
        if (cacheMap != null) {
            return cacheMap.getPath (location);
        }
        return "";
    }
    
    @Override public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * Receivers are unregistered first, so helper broadcasts arriving from now on are not handled
     * here. savingFileName is cleared on the way, so saveIfChanged is not blocked by a save that
     * was still running. The final save runs while cacheMap is still set; after that the listeners
     * are detached, so a map that stays in the registry no longer calls into this instance.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }
        
        saveIfChanged();
        
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        
        cacheMap = null;

        super.onDestroy();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public IBinder onBind (Intent intent) {
        // Each bind gets a new LocalBinder built around this service instance.
        return new LocalBinder<AudioCacheService> (this);
    }
    
    /**
     * The broadcast helpers below each send one local broadcast with CATEGORY_DEFAULT; they differ
     * only in action and extras.
     */
    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCache.broadcast.DOWNLOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra ("com.elrafen.extra.FROM_URI", fromUri);
        newIntent.putExtra ("com.elrafen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast (newIntent);
    }
    final void broadcastLoaded (String fileName) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCache.broadcast.LOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra ("com.elrafen.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast (newIntent);
    }
    final void broadcastCancelled (String fileName) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCache.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra ("com.elrafen.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast (newIntent);
    }
    final void broadcastDeleted (String fromUri, String path) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCache.broadcast.DELETED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra ("com.elrafen.extra.FROM_URI", fromUri);
        newIntent.putExtra ("com.elrafen.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (newIntent);
    }
    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, which sends
     * both.
     */
    final void broadcastError () {
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra ("com.elrafen.extra.FILE", "");
        broadcastManager.sendBroadcast (newIntent);
    }
    final void broadcastErrorMessage (String fromUri, String errorMessage) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra ("com.elrafen.extra.ERROR_MESSAGE", errorMessage);
        newIntent.putExtra ("com.elrafen.extra.FILE", fromUri);
        broadcastManager.sendBroadcast (newIntent);
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences; apply writes it to disk asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound (Context context, String fileName) {
        // Record that this cache file is not to be found any more
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences preferences =
                context.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean ("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }
    /**
     * Reads the same flag that markNotFound writes, defaulting to false. An empty name gives false
     * without reading the preferences.
     */
    static boolean isMarkedNotFound (Context context, String fileName) {
        boolean markedNotFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                markedNotFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return markedNotFound;
    }
}
