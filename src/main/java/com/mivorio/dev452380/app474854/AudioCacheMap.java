/*
 * Each track key maps to a CacheItem holding state, progress, priority, a has-file flag and a file
 * name. Writers go through item(), which creates a missing entry and evicts first when the map is
 * full. Readers go through getItem(), which returns CacheItem.empty() for unknown keys, so reads
 * never add entries. Both listeners are transient, so a map returned by read() has none until they
 * are set again.
 */
package com.mivorio.dev452380.app474854;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by key (the track uri). Files live in the cache directory. It holds at most size
 * items: a new one drops the item of lowest priority, and that item's file, if it has one, is deleted. The map is
 * saved and loaded as a serialized object in the app's files directory.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A map of size 0 with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int size;
    /**
     * A ConcurrentHashMap, so iterating during eviction never throws
     * ConcurrentModificationException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    transient CacheConnection.StatusListener statusListener;
    transient DeleteListener deleteListener;

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    String getDirectory() {
        return new File(CachePreferences.context.getCacheDir(), "audio").getPath();
    }

    String createPath(String uri) {
        // Example: a uri whose hashCode is 255 gives a name starting ff_, and hashCode -1 gives
        // ffffffff_, followed by the name URLUtil guesses from the uri.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    boolean contains(String key) {
        return items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // Eviction happens only when a new key is added; updating an existing key never
            // evicts.
            if (items.size() >= size) {
                removeLowestPriority();
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void removeLowestPriority() {
        String lowest = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Strict less-than keeps the first of equal priorities found, and ConcurrentHashMap
            // has no defined iteration order, so a tie picks an arbitrary item.
            if (lowest == null || entry.getValue().priority < items.get(lowest).priority) {
                lowest = entry.getKey();
            }
        }
        if (lowest == null) {
            return;
        }
        final String key = lowest;
        // The path is read before removal, because getPath resolves a key through its item's
        // fileName only while the key is still in the map.
        final String path = getPath(key);
        if (items.remove(key).pinned) {
            // Deletion runs as a task and reports the key, path and result through deleteListener,
            // if one is set.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // The listener hears only real changes; setting the same state again is silent.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    void setProgress(String key, int progress, CacheItem.CacheState state) {
        // The progress is stored even when the state does not change.
        item(key).progress = progress;
        setStatus(key, state);
    }

    void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    boolean hasFile(String key) {
        return getItem(key).pinned;
    }

    void setHasFile(String key, boolean hasFile) {
        item(key).pinned = hasFile;
    }

    String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The path of key's file. A key that is not in the map is taken as a file name (CacheItem.fileName). */
    String getPath(String key) {
        String name = contains(key) ? getItem(key).fileName : key;
        // An empty name gives an empty path, not the directory itself.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    void setPath(String key, String path) {
        // Only the last path part is kept and getPath rebuilds the rest under getDirectory; for
        // example, /a/b/x.mp3 is stored as x.mp3.
        item(key).fileName = new File(path).getName();
    }

    /** Takes over other's items, except where this map keeps a file and other does not. */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Example: if mine has a file and other's entry has none, mine stays. In every other
            // case other's CacheItem object is put in, so both maps then hold the same object.
            if (mine == null || !mine.pinned || entry.getValue().pinned) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
