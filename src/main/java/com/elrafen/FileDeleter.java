package com.elrafen;

import android.os.AsyncTask;

import java.io.File;

// Deletes files in the background and tells the listener on the main thread whether all went.
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onComplete (boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleter (FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground (String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps going after a failed delete, so every path is tried. One failure makes the
            // result false; no paths at all gives true.
            success &= new File (path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute (Boolean success) {
        listener.onComplete (success);
    }
}
