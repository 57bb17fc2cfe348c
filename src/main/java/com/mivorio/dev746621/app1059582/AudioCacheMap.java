package com.mivorio.dev746621.app1059582;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URI. Used from the main thread, the screens' sync tasks and
 * the loader, saver and updater threads, so every access holds the map's lock; listeners are
 * told after the lock is released.
 */
public class AudioCacheMap {

    /** Told of every deletion of a cached file that the map makes itself. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** Shared placeholder for "no map"; compared against, never written to by the service. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Version of the layout written by writeTo. */
    private static final int FILE_VERSION = 1;

    public volatile CacheCallback.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies every entry of other into this map; for a key in both, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem copy = new CacheItem();
                copy.path = from.path;
                copy.pinned = from.pinned;
                copy.status = from.status;
                copy.progress = from.progress;
                copies.put(e.getKey(), copy);
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || status == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        notifyChanged(key, status);
    }

    /**
     * Pins or unpins an item. Unpinning an item whose file is there deletes the file in the
     * background; the outcome goes to the deleteListener.
     */
    public void setCached(String key, boolean cached) {
        if (key == null) {
            return;
        }
        CacheItem.Status status;
        String fileToDelete = null;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.pinned == cached) {
                return;
            }
            item.pinned = cached;
            status = item.status;
            if (!cached && item.path.length() > 0) {
                File file = new File(pathOf(item.path));
                if (file.exists()) {
                    fileToDelete = file.getAbsolutePath();
                }
            }
        }
        notifyChanged(key, status);
        if (fileToDelete != null) {
            final String deletedKey = key;
            final String deletedPath = fileToDelete;
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(deletedKey, deletedPath, deleted);
                    }
                }
            }).execute(deletedPath);
        }
    }

    public void setCachedFile(String key, String fileName) {
        if (key == null) {
            return;
        }
        String path = fileName != null ? fileName : "";
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.path.equals(path)) {
                return;
            }
            item.path = path;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    public void setProgress(String key, int value) {
        if (key == null) {
            return;
        }
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.progress == value) {
                return;
            }
            item.progress = value;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** Tracked and pinned; whether the file is there is not checked. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.pinned;
    }

    /**
     * Absolute path of a cached file, or "" when unknown. Takes a tracked key (the item's file
     * is used) or else the file name itself, as kept in CacheItem.path.
     */
    public synchronized String getCachedPath(String keyOrName) {
        if (keyOrName == null) {
            return "";
        }
        CacheItem item = items.get(keyOrName);
        return pathOf(item != null ? item.path : keyOrName);
    }

    private String pathOf(String name) {
        if (name.length() == 0) {
            return "";
        }
        File file = new File(name);
        if (file.isAbsolute()) {
            return name;
        }
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** The folder of the cached audio files, in the app's private files. */
    public String getCacheDirectory() {
        Context context = CachePreferences.getContext();
        if (context == null) {
            return "";
        }
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name unique to the key that keeps its readable last segment and extension, e.g.
     * "1f2e3d4c_episode1.mp3".
     */
    public String getCacheFilename(String key) {
        return String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
    }

    /** The live item (not a copy), or an empty one for an untracked key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writes the map: version, count, then per item key, path, pinned, status name, progress.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads what writeTo wrote into a new map without listeners. */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.path = in.readUTF();
            item.pinned = in.readBoolean();
            String status = in.readUTF();
            item.progress = in.readInt();
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.Status status) {
        CacheCallback.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
