/*
 * Shows the tracks of the current playlist in a list and, on a tap, a dialog with that track's
 * info. At creation it registers a local receiver for the playlist manager's broadcasts and asks
 * that service to load the saved playlist. When loading fails, it has the service expand a
 * playlist from resource arrays and save it. A loaded or expanded playlist refills the list. It
 * also starts and binds the cache service, whose reference lets a tap on a cached file read tags
 * from the cached copy, while showTrackInfo fills the trackInfo fields and rebuilds the info
 * dialog from them.
 */
package com.elrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: lists the tracks of the current playlist and shows a track's info on a tap.
 * Dialog 2 is the track info, dialog 3 the wait while it is fetched.
 */
public class Audio543118 extends Activity {

    /**
     * Also the id of the playlist built when loading fails, and the file that playlist is saved
     * to.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Selected on the cache service as soon as the binding is made.
     */
    static final String CACHE_FILENAME = "audio_cache";

    String lastHtml;
    /**
     * The values that dialog 2 shows: showTrackInfo sets them before the dialog is made, and
     * updateTrackInfoViews copies them into its views.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog is dismissed.
     */
    boolean showingTrackInfo;

    /**
     * Posting to the main looper runs a plain track's info after the current click handling
     * returns, not inside it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Backs the list view. Its positions match the current playlist's track indexes because
     * listTracks adds titles in track order, and onItemClick relies on that.
     */
    private ArrayAdapter<String> trackTitles;
    /**
     * The inflated layout of dialog 2, null until onCreateDialog first makes it.
     */
    private View trackInfoView;
    /**
     * The background task started by the latest tap, kept so that a later tap or an arrived result
     * can cancel it; null when none is pending.
     */
    private AsyncTask<String, Void, ?> pendingTrackInfo;
    /**
     * Set when the connection is made, and null before that and after a disconnection;
     * onTrackClick checks it before asking the cache.
     */
    AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(Audio543118_PlaylistManager.EXTRA_STATUS);
            // A broadcast of any action whose status extra is ERROR_LOADING is handled like
            // NOT_LOADED, so an ERROR broadcast with another status, or none, falls through and is
            // ignored.
            if (Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action) ||
                    PlaylistStatus.ERROR_LOADING.name().equals(status)) {
                // No usable file: the app's own playlist is built from its arrays and saved, so
                // that the next start loads it.
                Audio543118_PlaylistManager.setCurrentPlaylist(new Playlist(
                    PLAYLIST_FILENAME, Audio543118.this.getString(R.string.app_name)
                ));
                Intent expandIntent = new Intent(
                    Audio543118_PlaylistManager.ACTION_EXPAND, null,
                    Audio543118.this, Audio543118_PlaylistManager.class
                );
                expandIntent.putExtra(Audio543118_PlaylistManager.EXTRA_FILES_RES_ID,
                    R.array.playlist_files);
                expandIntent.putExtra(Audio543118_PlaylistManager.EXTRA_TITLES_RES_ID,
                    R.array.playlist_titles);
                expandIntent.putExtra(Audio543118_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                    R.array.playlist_descriptions);
                expandIntent.putExtra(Audio543118_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                    R.array.playlist_track_types);
                expandIntent.putExtra(Audio543118_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                expandIntent.putExtra(Audio543118_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                Audio543118.this.startService(expandIntent);
            } else if (Audio543118_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action) ||
                    Audio543118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Audio543118.this.listTracks();
            }
        }
    };

    /**
     * The cast holds only if the cache service's onBind returns a LocalBinder of
     * AudioCacheService, which is why the unchecked warning is suppressed.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio543118.this.cacheService =
                ((LocalBinder<AudioCacheService>) binder).getService();
            // Done at once, so that isInCache and getCachePath in onTrackClick answer from this
            // cache file.
            Audio543118.this.cacheService.selectFile(CACHE_FILENAME, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio543118.this.cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty: titles arrive only after the playlist manager broadcasts that a playlist
        // was loaded or expanded.
        this.trackTitles = new ArrayAdapter<String>(
            this, android.R.layout.simple_list_item_1, new ArrayList<String>()
        );
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setAdapter(this.trackTitles);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used directly as an index into the current playlist's
                // tracks, which holds as long as the adapter was last filled from that same
                // playlist.
                Audio543118.this.onTrackClick(
                    Audio543118_PlaylistManager.getCurrentPlaylist().tracks.get(position)
                );
            }
        });
        this.setContentView(listView);

        // The receiver is registered before the load request is started, so the answer to that
        // request cannot arrive unheard.
        IntentFilter filter = new IntentFilter(
            Audio543118_PlaylistManager.BROADCAST_PLAYLIST_LOADED
        );
        filter.addAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio543118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio543118_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        this.startService(
            Audio543118_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME)
        );

        // The same intent both starts the cache service, so it keeps running after this activity
        // unbinds, and binds it to get the reference; BIND_AUTO_CREATE creates it if the start has
        // not yet done so.
        Intent cacheIntent = new Intent(
            "com.elrafen.AudioCache.action.START", null, this, AudioCacheService.class
        );
        this.startService(cacheIntent);
        this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate; unbinding alone does not stop the cache
        // service, since it was also started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        this.unbindService(this.cacheConnection);
        super.onDestroy();
    }

    private void listTracks() {
        // Titles are gathered first and then swapped in with clear and addAll, each of which
        // notifies the list view.
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : Audio543118_PlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(track.title);
        }
        this.trackTitles.clear();
        this.trackTitles.addAll(titles);
    }

    /**
     * A stream's info is fetched from the stream, a cached file's read from its tags, and any
     * other track shows its title and description.
     */
    private void onTrackClick(AudioItem item) {
        // An earlier tap's task is cancelled first, so it no longer runs alongside this one.
        this.clearPendingTrackInfo();
        if (item.isStream()) {
            // The wait dialog stays up until showTrackInfo removes it.
            this.showDialog(3);
            // The stream's URL is the fetch task's only input.
            this.pendingTrackInfo = new TrackInfoFetchTask(
                new Audio543118TrackInfoListener(this, item),
                new Audio543118TrackInfoErrorRunnable(this)
            ).execute(item.file);
        } else if (this.cacheService != null && this.cacheService.isInCache(item.file)) {
            this.showDialog(3);
            this.pendingTrackInfo = new TrackTagsLoader(
                new Audio543118TrackInfoLoadedCallback(this, item)
            ).execute(this.cacheService.getCachePath(item.file));
        } else {
            // A track that is neither a stream nor cached needs no background work, so no wait
            // dialog is shown and pendingTrackInfo stays null.
            this.handler.post(new Audio543118TrackInfoRunnable(this, item));
        }
    }

    /**
     * Stops a fetch or a tag read that a later tap has superseded.
     */
    void clearPendingTrackInfo() {
        if (this.pendingTrackInfo != null) {
            // Cancelling with true lets a task blocked on I/O be interrupted; clearing the field
            // makes a second call do nothing.
            this.pendingTrackInfo.cancel(true);
            this.pendingTrackInfo = null;
        }
    }

    void showTrackInfo(AudioItem item, TrackMetadata track) {
        // The wait dialog is removed, not just dismissed, and the pending task is dropped, since
        // its result has arrived.
        this.removeDialog(3);
        this.clearPendingTrackInfo();
        this.trackInfoTitle = item.title;
        // Artist, album and year are blanked, so values from an earlier track never linger in the
        // dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The stream title comes from the fetched metadata, while the title and description come
        // from the playlist item.
        this.trackInfoShoutcast = track.streamTitle;
        this.trackInfoDescription = item.description;
        this.updateTrackInfoViews();
        this.showingTrackInfo = true;
        // Removing dialog 2 before showing it makes onCreateDialog inflate a fresh view and fill
        // it from the fields just set.
        this.prepareTrackInfoDialog();
        this.showDialog(2);
    }

    /**
     * Fills the views of dialog 2, when it has been made, from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Before dialog 2 exists there is nothing to fill; onCreateDialog calls this again right
        // after inflating.
        if (this.trackInfoView == null) {
            return;
        }
        ((TextView) this.trackInfoView.findViewById(R.id.track_info_title))
            .setText(this.trackInfoTitle);
        ((TextView) this.trackInfoView.findViewById(R.id.track_info_artist))
            .setText(this.trackInfoArtist);
        ((TextView) this.trackInfoView.findViewById(R.id.track_info_album))
            .setText(this.trackInfoAlbum);
        ((TextView) this.trackInfoView.findViewById(R.id.track_info_year))
            .setText(this.trackInfoYear);
        ((TextView) this.trackInfoView.findViewById(R.id.track_info_shoutcast))
            .setText(this.trackInfoShoutcast);
        ((TextView) this.trackInfoView.findViewById(R.id.track_info_description))
            .setText(this.trackInfoDescription);
    }

    /**
     * Drops the dialog 2 made before, so that the next showDialog(2) makes it anew from the
     * fields.
     */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in trackInfoView so that updateTrackInfoViews can reach the dialog's text
            // views.
            this.trackInfoView = this.getLayoutInflater().inflate(R.layout.track_info, null);
            this.updateTrackInfoViews();
            return new AlertDialog.Builder(this)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Audio543118.this.showingTrackInfo = false;
                    }
                })
                .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            // Indeterminate, since the wait has no known length.
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Any other id is left to the platform's default.
        return super.onCreateDialog(id);
    }
}
