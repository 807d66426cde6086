package com.elrafen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Records a download that finished for another cache file than the current one: KEY is cached
// at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else its file), which is then
// saved. It answers SAVED or ERROR with the extras it was given, AUTOPLAY ones included.
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater () {
        super ("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        startForeground (R.id.audio_cache_save_notification,
                new NotificationCompat.Builder (this, "audio_cache")
                    .setSmallIcon (android.R.drawable.stat_notify_sync).build());
        String fileName = intent.getStringExtra ("com.elrafen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra ("com.elrafen.extra.KEY");
        // Stays SAVED unless an IOException turns it to ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap (fileName);
            // When no map is registered, the file itself is read, changed and written back. A
            // missing file starts from an empty map.
            if (map == null) {
                try {
                    map = AudioCacheMap.load (this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap (null);
                }
            }
            // A registered map is changed in place, so the running cache service sees the entry as
            // well.
            map.setPath (key, intent.getStringExtra ("com.elrafen.extra.PATH"));
            map.setInCache (key, true);
            map.save (this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCacheUpdater.broadcast." + result);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtras (intent);
        LocalBroadcastManager.getInstance (this).sendBroadcast (newIntent);
    }
}
