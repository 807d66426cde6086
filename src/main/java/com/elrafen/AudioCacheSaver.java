package com.elrafen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache map registered under FILENAME to that app-private file and answers SAVED or
// ERROR. Started in the foreground, so that a save outlives the app going away.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver () {
        super ("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Uses the same notification id as AudioCacheUpdater.
        startForeground (R.id.audio_cache_save_notification,
                new NotificationCompat.Builder (this, "audio_cache")
                    .setSmallIcon (android.R.drawable.stat_notify_sync).build());
        String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
        // Only a map registered under the name can be saved; when there is none, the answer is
        // ERROR.
        AudioCacheMap map = AudioCacheService.findCacheMap (fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save (this, fileName);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCacheSaver.broadcast." + result);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra ("com.elrafen.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance (this).sendBroadcast (newIntent);
    }
}
