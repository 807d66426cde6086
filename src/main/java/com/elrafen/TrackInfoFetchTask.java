package com.elrafen;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the now-playing title of a stream from its in-band metadata: asked for with the header
 * Icy-MetaData: 1, it follows every icy-metaint bytes of audio as a length byte (times 16) and
 * text such as StreamTitle='...';. The listener hears on the main thread, and after an error the
 * error runnable runs. The error code is the HTTP status when it is not 200, else one of the
 * task's own: -1 the reply had no in-band metadata, and its start is kept as the page; -2 the
 * stream could not be reached or read; -3 the metadata held no StreamTitle, and its text is kept
 * as the page.
 */
final class TrackInfoFetchTask extends AsyncTask<String, Void, TrackMetadata> {

    interface Listener {

        void onMetadata(TrackMetadata track);

        void onError(String html, int responseCode);
    }

    /**
     * Caps the page kept for code -1. The cap is checked before each read, so the page can pass it
     * by one buffer less a byte: up to 65536 + 4095 = 69631 bytes.
     */
    private static final int MAX_PAGE_BYTES = 65536;

    final Listener listener;
    final Runnable errorRunnable;
    /**
     * Both fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * after it. html stays null except for codes -1 and -3.
     */
    private String html;
    private int responseCode;

    TrackInfoFetchTask(Listener listener, Runnable errorRunnable) {
        this.listener = listener;
        this.errorRunnable = errorRunnable;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                // This must be set before getResponseCode, which sends the request. Without it the
                // reply carries no icy-metaint.
                connection.setRequestProperty("Icy-MetaData", "1");
                this.responseCode = connection.getResponseCode();
                // A non-200 status is itself the error code, and no page is kept.
                if (this.responseCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                String metaInt = connection.getHeaderField("icy-metaint");
                if (metaInt == null) {
                    this.responseCode = -1;
                    this.html = readPage(in);
                    return null;
                }
                DataInputStream data = new DataInputStream(in);
                // Skips the audio that comes before the first metadata block. A header that is not
                // a number ends in code -2.
                data.skipBytes(Integer.parseInt(metaInt.trim()));
                // The length byte counts 16-byte units, so 3 gives 48 bytes. A length of 0 gives
                // empty text and so code -3.
                byte[] metadata = new byte[data.readUnsignedByte() * 16];
                data.readFully(metadata);
                // trim also drops any zero bytes or spaces at either end.
                String text = new String(metadata, StandardCharsets.UTF_8).trim();
                int start = text.indexOf("StreamTitle='");
                // 13 is the length of StreamTitle=' so an empty title is still found. When start
                // is -1 this search runs from 12, but the check below still rejects it.
                int end = text.indexOf("';", start + 13);
                if (start < 0 || end < 0) {
                    this.responseCode = -3;
                    this.html = text;
                    return null;
                }
                return new TrackMetadata(text.substring(start + 13, end));
            } finally {
                // Runs on every return path, including the error ones.
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            this.responseCode = -2;
            return null;
        }
    }

    /**
     * Reads at most MAX_PAGE_BYTES, as a stream without metadata never ends.
     */
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The cap is tested before each read, so one read may carry the page past it.
        while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) >= 0) {
            page.write(buffer, 0, n);
        }
        return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(TrackMetadata track) {
        if (track != null) {
            this.listener.onMetadata(track);
        } else {
            this.listener.onError(this.html, this.responseCode);
            this.errorRunnable.run();
        }
    }
}
