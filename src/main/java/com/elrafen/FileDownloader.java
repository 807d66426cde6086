/*
 * Runs each request on the IntentService's single worker thread, one after another. onHandleIntent
 * decides whether to fetch, download streams the body into the part file while sending progress,
 * and broadcast sends every answer as a local broadcast. Only an IOException becomes an ERROR
 * answer, after which the part file is removed.
 */
package com.elrafen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Fetches FROM_URI over HTTP into TO_PATH, asking for ACCEPT_HEADER, and answers DOWNLOADING,
// PROGRESS (at most twice a second) and DOWNLOADED, or ERROR with ERROR_MESSAGE. A reply whose
// type is in UNACCEPTABLE_MIME_TYPES is refused. The body goes to a ".part" file first, so that
// no partial file is left at TO_PATH. Without OVERWRITE a file already at TO_PATH is kept and
// answered as downloaded. Every answer carries the request's extras back.
public class FileDownloader extends IntentService {

    public FileDownloader () {
        super ("FileDownloader");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // TO_PATH must be present: a null extra makes the File constructor throw before any answer
        // is sent.
        File file = new File (intent.getStringExtra ("com.elrafen.extra.TO_PATH"));
        File partFile = new File (file.getPath() + ".part");
        try {
            // With OVERWRITE false and the file present, no request is made and DOWNLOADED is sent
            // with no DOWNLOADING before it.
            if (intent.getBooleanExtra ("com.elrafen.extra.OVERWRITE", false) || ! file.exists()) {
                broadcast (intent, "DOWNLOADING");
                download (intent, partFile);
                // The rename moves the finished part file into place; if it fails, the IOException
                // carries the target path as its message.
                if (! partFile.renameTo (file)) throw new IOException (file.getPath());
            }
            broadcast (intent, "DOWNLOADED");
        } catch (IOException e) {
            // Deleting a part file that was never made just returns false.
            partFile.delete();
            // A copy of the request, so the error message rides along with its extras.
            Intent newIntent = new Intent (intent);
            newIntent.putExtra ("com.elrafen.extra.ERROR_MESSAGE", e.getMessage());
            broadcast (newIntent, "ERROR");
        }
    }

    private void download (Intent intent, File partFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL (intent.getStringExtra ("com.elrafen.extra.FROM_URI")).openConnection();
        try {
            String accept = intent.getStringExtra ("com.elrafen.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty ("Accept", accept);
            // getResponseCode sends the request. Any status but 200, including a redirect the
            // connection did not follow, becomes an error such as "404 Not Found".
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException (responseCode + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra ("com.elrafen.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains (type.split (";")[0].trim().toLowerCase (Locale.ROOT))) {
                throw new IOException (getString (R.string.unacceptable_content_type, type));
            }
            // -1 when the server sends no length, passed on unchanged in TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long numBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS, and after that at most one
            // is sent per 500 ms.
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream (partFile);
            try {
                // read returns -1 at the end of the body.
                for (int n = in.read (buffer); n >= 0; n = in.read (buffer)) {
                    out.write (buffer, 0, n);
                    numBytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent newIntent = new Intent (intent);
                        newIntent.putExtra ("com.elrafen.extra.PROGRESS_BYTES", numBytes);
                        newIntent.putExtra ("com.elrafen.extra.TOTAL_BYTES", totalBytes);
                        broadcast (newIntent, "PROGRESS");
                    }
                }
            }
            finally {
                // Both streams are closed even when the copy throws, and the exception then
                // reaches onHandleIntent.
                out.close();
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    private void broadcast (Intent intent, String result) {
        Intent newIntent = new Intent();
        // Only the request's extras are copied; its action, component and data are not.
        newIntent.putExtras (intent);
        newIntent.setAction("com.elrafen.FileDownloader.broadcast." + result);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance (this).sendBroadcast (newIntent);
    }
}
