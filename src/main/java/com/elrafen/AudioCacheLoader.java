package com.elrafen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app-private cache file FILENAME into a new map and registers it under that name
// before it answers LOADED; FILE_NOT_FOUND or ERROR otherwise. A merge load of a file already
// marked not found is not tried. The answer carries MERGE_AND_DELETE back.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader () {
        super ("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String fileName = intent.getStringExtra ("com.elrafen.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra ("com.elrafen.extra.MERGE_AND_DELETE", false);
        String result;
        // A merge load does not read a file already marked not found; it answers FILE_NOT_FOUND
        // without opening it.
        if (mergeAndDelete && AudioCacheService.isMarkedNotFound (this, fileName)) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // Registered before the answer is sent, so a receiver of LOADED can find the map
                // by name.
                AudioCacheService.registerCacheMap (fileName, AudioCacheMap.load (this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent newIntent = new Intent();
        newIntent.setAction("com.elrafen.AudioCacheLoader.broadcast." + result);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra ("com.elrafen.extra.FILENAME", fileName);
        // Echoed back so that the receiver can tell a merge load from a plain one.
        newIntent.putExtra ("com.elrafen.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance (this).sendBroadcast (newIntent);
    }
}
