/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a Playlist.PlaylistFile, checks
 * its age and stores the result in the static currentPlaylist. An expand builds a larger playlist
 * from string-array resources on top of currentPlaylist and can save it afterwards, and a save
 * writes currentPlaylist to a private file. Each job records a PlaylistStatus both in a field and
 * in shared preferences, so other components can poll it through the static getStatus helpers. A
 * cancel intent is handled on the main thread in onStartCommand, setting volatile flags that the
 * worker checks after its long steps.
 */
package com.elrafen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543118_PlaylistManager extends IntentService {
    
    /**
     * Prefix shared by the action and broadcast names below; getActionPrefix returns it.
     */
    public static final String ACTION_PREFIX = "com.elrafen.Audio543118.PlaylistManager.";

    // IntentService actions
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = 
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = 
            ACTION_PREFIX + "action.CANCEL";
    
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras
    public static final String EXTRA_PLAYLIST_FILE_PREFIX = 
            "com.elrafen.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME =
            EXTRA_PLAYLIST_FILE_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PLAYLIST_FILE_PREFIX + "PLAYLIST_ID";
    /**
     * Read only by ACTION_LOAD; a value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PLAYLIST_FILE_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four resource id extras name string arrays that ACTION_EXPAND reads and passes to
     * addTracks in the order files, titles, descriptions, track types.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PLAYLIST_FILE_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PLAYLIST_FILE_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PLAYLIST_FILE_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PLAYLIST_FILE_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Honoured only by ACTION_EXPAND, and only when EXTRA_FILENAME is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PLAYLIST_FILE_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PLAYLIST_FILE_PREFIX + "STATUS";
    
    // SharedPreferences keys
    private static final String PREFS_STATUS_KEY = "STATUS";
    
    /**
     * Playlist shared across service instances in this process and with callers through the static
     * accessors; load and expand replace it just before broadcasting, and save reads it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written by the main thread in onStartCommand and onDestroy and by the worker thread in
     * onHandleIntent, hence volatile; each load or save replaces it with a new PlaylistFile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Replaced by each expand that gets past the early checks, so a cancel or onDestroy acts on
     * the latest expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so for the rest of this
     * service instance loads end as CANCELLED_LOADING and expands as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    
    /**
     * Set in onCreate; all broadcasts go through it, so they stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio543118_PlaylistManager() {
        super("Audio543118_PlaylistManager");
    }
    
    /**
     * @return ACTION_PREFIX
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other classes set the playlist that ACTION_EXPAND and ACTION_SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio543118_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio543118_PlaylistManager.currentPlaylist;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // Always required.
        super.onCreate();
        // Must exist before onHandleIntent runs, since results are reported through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the file is left alone; otherwise a file still loading or
        // saving is marked CANCELLED as the service goes away.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null)) {
            boolean loadingOrSaving = (
                    (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) ||
                    (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING));
            if (loadingOrSaving) {
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        
        // An expander that has started or is still expanding is told to cancel; finished expanders
        // are left as they are.
        if (this.playlistExpander != null) {
            boolean isExpanding = 
                ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED) ||
                 (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING));
            if (isExpanding) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker thread is still busy with an earlier job.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The volatile flag lets the worker see the cancel; the current file and expander
                // are marked too, so their own isCancelled checks report it.
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Asks the system to stop the service; when it stops, onDestroy repeats the
                // cancellation for any file or expander still running. The intent is still passed
                // on to super below.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 86400000 ms, one day; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );
                // An empty or missing filename fails at once with ERROR_LOADING, and the error
                // broadcast then has no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the status itself and returns a playlist only when the
                    // file was fresh.
                    Playlist playlist = this.loadPlaylist(
                        filename,
                        maxAgeMillisecs
                    );
                    // Leaving this labeled block by break, or skipping it because the cancelled
                    // flag is set, ends at CANCELLED_LOADING below; the loaded and not-loaded
                    // paths return from inside it.
                    wasLoadCancelled: {
                        if (!this.cancelled) {
                            if (this.playlistFile != null && this.playlistFile.isCancelled()) {
                                break wasLoadCancelled;
                            }
                            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                                break wasLoadCancelled;
                            }
                            if (playlist != null) {
                                // Loading was successful and not cancelled.
                                if (playlist != null) {
                                    Intent loadedIntent = new Intent();
                                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is replaced before the broadcast, so
                                    // receivers calling getCurrentPlaylist see the new playlist;
                                    // the status stays FRESH.
                                    Audio543118_PlaylistManager.currentPlaylist = playlist;
                                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    this.broadcastManager.sendBroadcast(loadedIntent);
                                }
                                return;
                            }
                            
                            // Not cancelled but nothing loaded: the status extra is what
                            // loadPlaylist left, such as STALE for a file older than the max age,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the file reported FAILED.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                            return;
                        }
                    }
                    
                    // Reached when the cancelled flag was set, or when the file or the last
                    // expander created by this instance reported cancellation after the load.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
               
                // The status stays EXPANDING for the whole job, which isExpanding and the other
                // helpers report to callers polling shared preferences.
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist from an earlier load or
                // setCurrentPlaylist; without one the job fails with ERROR_EXPANDING and an error
                // broadcast with no ids.
                Playlist playlist = Audio543118_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only if the extra is true and the filename is not empty;
                    // a null filename passes this test and is then refused by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfter = 
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expanded = null;
                    // A cancel that arrived before this job started ends it at once with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander per job replaces the field, so a cancel or onDestroy
                            // reaches this job's expander.
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title
                            );
                            if (this.playlistExpander != null) {
                                // The four arrays are read from resources and passed to addTracks
                                // in this order; build then returns the new expanded Playlist.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                    descriptionsResId
                                );
                                String[] trackTypes = resources.getStringArray(
                                    trackTypesResId
                                );
                                // Playback settings are copied from the current playlist into the
                                // expander before the tracks are added.
                                this.playlistExpander.shuffle = playlist.shuffle;
                                this.playlistExpander.currentTrack = playlist.currentTrack;
                                this.playlistExpander.repeat = playlist.repeat;
                                this.playlistExpander.currentPosition = playlist.currentPosition;
                                expanded = this.playlistExpander.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                                ).build(); 
                            }
                        }
                    }
                    
                    // A cancelled expander takes precedence over any result, so a playlist built
                    // while a cancel arrived is not stored or broadcast.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist that was expanded, before
                        // currentPlaylist is replaced with the result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            // Expanding was successful and not cancelled.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in the load path, so receivers read
                            // the expanded playlist.
                            Audio543118_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else if (!this.cancelled) {
                        // A null result with no cancellation is an error; when the cancelled flag
                        // is set this branch is skipped, since the early cancel above has already
                        // broadcast.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and checks the playlist and filename, answering
                // null or empty ones with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(
                    Audio543118_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(
                        Audio543118_PlaylistManager.EXTRA_FILENAME
                    )
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled.
            }
        }
    }

    /**
     * Keeps the new PlaylistFile in the field so cancel and onDestroy can reach it. It returns a
     * Playlist only for a file that was neither cancelled nor failed nor too old; other outcomes
     * return null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged for
     * a cancelled or failed file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The clock is read before the load, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                wasLoadSuccessful: {
                    if (this.playlistFile.isCancelled()) {
                        break wasLoadSuccessful;
                    }
                    if (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                        break wasLoadSuccessful;
                    }
                    long age = now - this.playlistFile.timestamp;
                    // A max age of 0 or less turns the check off, and a timestamp in the future
                    // (negative age) counts as stale. Example: max age 86400000 with a file
                    // written 90000000 ms before now gives age 90000000 > 86400000, so STALE and
                    // null.
                    if (
                        maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)
                    ) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(
                            this.playlistFile, this
                        );
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistFile built from it and broadcasts
     * BROADCAST_PLAYLIST_SAVED; a null playlist, a null or empty filename, or any IOException ends
     * at ERROR_SAVING with an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                // The file state goes to SAVING, then to DONE after the write or to FAILED on an
                // IOException, which is rethrown to the outer catch so the saved broadcast is
                // skipped.
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of this name in the app's files
                    // directory.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(
                        this.openFileOutput(filename, MODE_PRIVATE)
                    ));
                    this.playlistFile.write(dataOutputStream);
                    this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
                } catch (IOException ioe) {
                    this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                    throw ioe;
                } finally {
                    // Flush and close run even after a failed write, and close even after a failed
                    // flush; an exception here replaces the original one.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                        dataOutputStream = null;
                    }
                }
                // Reached only when write, flush and close all succeed.
                this.setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(savedIntent);
                // Returning here keeps the success path away from the error status below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Invalid arguments or a failed write both end up here.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Keeps the status in the field and in shared preferences under a name that must match
     * getStatus; commit writes to disk before returning, so the stored value is in place before
     * the job continues.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = this.getSharedPreferences(
            "com.elrafen.Audio543118.PlaylistManager", MODE_PRIVATE
        );
        if (sharedPrefs != null){
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the status stored by setStatus, possibly by a service instance that has since stopped,
     * and returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
            "com.elrafen.Audio543118.PlaylistManager", MODE_PRIVATE
        );
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS_KEY)) {
            String statusName = sharedPrefs.getString(
                PREFS_STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()
            );
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * These helpers only read the stored status, which keeps its value until the next setStatus,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio543118_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio543118_PlaylistManager.getStatus(contextWrapper);
        return (
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING
        );
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio543118_PlaylistManager.getStatus(contextWrapper);
        return (
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING
            );
    }
    
    /**
     * Builds an explicit ACTION_LOAD intent for this service with max age 0, so the file is used
     * however old it is.
     */
    static Intent createLoadIntent(
        Context context,
        String filename
    ) { 
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio543118_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlist id extras are
     * added only when non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
