package com.norretia.chrisbrown.popular;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: track URL -> CacheItem. AudioCacheService changes it on the main thread while
 * the loader, saver and updater services read and write it on their worker threads, so every
 * access holds the map's lock. The map file (in the app's private files) is a DataOutputStream
 * record: the item count, then per item the key, state name, enabled flag, file name ("" for
 * none), int value and code.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public volatile PendingLoad.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(16, null);
    }

    public AudioCacheMap(int initialCapacity, DeleteListener deleteListener) {
        items = new HashMap<String, CacheItem>(initialCapacity);
        this.deleteListener = deleteListener;
    }

    /**
     * Downloaded files live in "audio_cache" under java.io.tmpdir, which Android points at the
     * app's cache directory. The system may clear it; the players disable entries whose file is
     * gone.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A path in the cache directory that no file has yet, named after the URL. */
    public String createFilePath(String url) {
        // The hex hash keeps apart URLs with the same file name, e.g. "1a2b3c4d_song.mp3". On a
        // clash a counter goes in front: "1_1a2b3c4d_song.mp3", then "2_...". Nothing is created,
        // so two calls before a write return the same path.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists(); ++i)
            file = new File(getCacheDirectory(), i + "_" + name);
        return file.getPath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** True when the item has a downloaded file that is enabled for playback. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.enabled && item.fileName != null && item.fileName.length() > 0;
    }

    /** A copy of the item, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change an item outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The path of a key's file; a name that is not a key (a CacheItem.fileName) is taken as a file
     * in the cache directory. Never null.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // For example, "song.mp3" with no item gives "<cache dir>/song.mp3". An item with no file
        // name gives "".
        return name != null && name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
    }

    /** Keeps the file name; the path is one that createFilePath gave. */
    public synchronized void setFilePath(String key, String path) {
        // Only the name is kept, and getFilePath rebuilds the path from the cache directory on
        // every call.
        item(key).fileName = path != null ? new File(path).getName() : null;
    }

    public synchronized void setEnabled(String key, boolean enabled) {
        item(key).enabled = enabled;
    }

    public synchronized void setIntValue(String key, int value) {
        item(key).intValue = value;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Only a real change is reported to the listener.
            changed = item.state != state;
            item.state = state;
        }
        // Called outside the lock: the listener broadcasts and may call back into the map.
        PendingLoad.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    public void setStatusWithCode(String key, int code, CacheItem.CacheState state) {
        synchronized (this) {
            // The code is stored before the status, so a listener told of the change already reads
            // the new code.
            item(key).code = code;
        }
        setStatus(key, state);
    }

    /** Copies the other map's entries into this one; on a shared key the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, then this one is locked, so the two locks
        // are never held together.
        Map<String, CacheItem> copy = other.snapshot();
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** Adds the entries of a map file; a missing file throws FileNotFoundException. */
    public void load(Context context, String fileName, Cancellable cancellable) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A cancelled load stops between items and keeps the entries read so far. A count of 0
            // or less reads nothing.
            for (int count = in.readInt(); count > 0 && !cancellable.isCancelled(); --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // A state name that CacheState does not have throws IllegalArgumentException, not
                // an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.enabled = in.readBoolean();
                item.fileName = in.readUTF();
                // save writes "" for no file, since writeUTF takes no null; here it turns back
                // into null.
                if (item.fileName.length() == 0)
                    item.fileName = null;
                item.intValue = in.readInt();
                item.code = in.readInt();
                // The lock is taken per item, so readers are not held off for the whole file.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /** Writes the map file, unless cancelled before the write starts. */
    public void save(Context context, String fileName, Cancellable cancellable) throws IOException {
        // Writes from a snapshot so no lock is held during file I/O. Changes made after it are not
        // in this save.
        Map<String, CacheItem> copy = snapshot();
        if (cancellable.isCancelled())
            return;
        // MODE_PRIVATE replaces the old file. This happens only after the cancellation check.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.enabled);
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeInt(item.intValue);
                out.writeInt(item.code);
            }
        } finally {
            out.close();
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /** The key's item, created with state NONE when there is none. Callers hold the lock. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
