package com.elrafen;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The entries of one cache file by URI. Its app-private file, shared by the saver, the loader and
// the updater, holds the entry count and then each entry's URI, path and cache flag.
public class AudioCacheMap {

    public interface CacheMapListener {
        void onDeleted (String fromUri, String toPath, boolean success);
    }

    // Shared and never changed: AudioCacheService replaces it before use.
    public static final AudioCacheMap EMPTY = new AudioCacheMap (null);

    /**
     * A concurrent map, so that save can copy it while other threads add or change entries.
     */
    private final Map<String,CacheItem> entries = new ConcurrentHashMap<>();
    CacheMapListener deleteListener;
    CacheControl.CacheStatusListener statusListener;

    public AudioCacheMap (CacheMapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Returns the entry, made on first use.
    private CacheItem entry (String uri) {
        CacheItem item = entries.get (uri);
        if (item == null) {
            item = CacheItem.empty();
            entries.put (uri, item);
        }
        return item;
    }

    // An entry not in the map reads as the empty item.
    public CacheItem getItem (String uri) {
        CacheItem item = entries.get (uri);
        // The empty item is new on each call and not stored, so setting fields on it changes
        // nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isInCache (String uri) {
        return getItem (uri).inCache;
    }

    // Ready to play: cached and not on its way.
    public boolean isReady (String uri) {
        CacheItem item = getItem (uri);
        // A cached entry that is queued, downloading, cancelled or in error is not ready.
        return item.inCache && (item.status == CacheItem.Status.READY || item.status == CacheItem.Status.DOWNLOADED);
    }

    public String getPath (String uri) {
        return getItem (uri).path;
    }

    public void setPath (String uri, String path) {
        entry (uri).path = path;
    }

    public void setInCache (String uri, boolean inCache) {
        entry (uri).inCache = inCache;
    }

    public void setProgress (String uri, int progress) {
        entry (uri).progress = progress;
    }

    public void setStatus (String uri, CacheItem.Status status) {
        entry (uri).status = status;
        // Told after the status is stored, so the listener reads the new one.
        if (statusListener != null) {
            statusListener.onStatusChanged (uri, status);
        }
    }

    // Downloaded files are kept in the app's folder on external storage.
    public String getDirectory () {
        return new File (Environment.getExternalStorageDirectory(), "Android/data/com.elrafen/files/AudioCache").getPath();
    }

    // The same URI always gets the same path: its hash, then the last part of its path.
    public String createPath (String uri) {
        String name = Uri.parse (uri).getLastPathSegment();
        // For example, a URI ending in /song.mp3 becomes <directory>/<hex hash>-song.mp3. A
        // negative hash gives eight hex digits (-1 gives ffffffff). A URI with no path segment
        // gets "audio".
        return new File (getDirectory(), Integer.toHexString (uri.hashCode()) + "-" + (name != null ? name : "audio")).getPath();
    }

    // Takes in the other map's entries that this one lacks or has not cached. An entry cached in
    // both keeps this map's file, and the other's file, if it is another, is deleted.
    public void merge (AudioCacheMap other) {
        for (Map.Entry<String,CacheItem> otherEntry : other.entries.entrySet()) {
            final String uri = otherEntry.getKey();
            CacheItem theirs = otherEntry.getValue();
            CacheItem ours = entries.get (uri);
            // Theirs replaces ours when ours is missing, or not cached while theirs is. The item
            // object is then shared with the other map.
            if (ours == null || (! ours.inCache && theirs.inCache)) {
                entries.put (uri, theirs);
                // Sets the status again so that the status listener hears of the entry taken in.
                setStatus (uri, theirs.status);
            }
            else if (ours.inCache && theirs.inCache && ! ours.path.equals (theirs.path)) {
                final String path = theirs.path;
                new FileDeleter (new FileDeleter.FileDeleteListener() {
                    public final void onComplete (boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted (uri, path, success);
                        }
                    }
                }).execute (path);
            }
        }
    }

    final void save (Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream (new BufferedOutputStream (
                context.openFileOutput (fileName, Context.MODE_PRIVATE)));
        // A copy, so that the count written matches the entries that follow.
        Map<String,CacheItem> copy = new HashMap<>(entries);
        try {
            out.writeInt (copy.size());
            for (Map.Entry<String,CacheItem> entry : copy.entrySet()) {
                out.writeUTF (entry.getKey());
                // writeUTF throws on a null path and on a string over 65535 encoded bytes.
                out.writeUTF (entry.getValue().path);
                // Status and progress are not stored, so loaded entries start READY with no
                // progress.
                out.writeBoolean (entry.getValue().inCache);
            }
        }
        finally {
            out.close();
        }
    }

    // A missing file throws FileNotFoundException.
    static AudioCacheMap load (Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap (null);
        DataInputStream in = new DataInputStream (new BufferedInputStream (context.openFileInput (fileName)));
        try {
            // A count of zero or less reads no entries. A file cut short throws EOFException,
            // which the loader answers as ERROR.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                map.setPath (uri, in.readUTF());
                map.setInCache (uri, in.readBoolean());
            }
        }
        finally {
            in.close();
        }
        return map;
    }
}
