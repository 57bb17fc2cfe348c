package com.mivorio.dev746621.app1059582;

/**
 * One entry of an AudioCacheMap, keyed there by its URI. The screens read the fields; only the
 * map writes them.
 */
public class CacheItem {

    /**
     * The state of an entry. The names, not the order, are what count: STATUS_CHANGE broadcasts
     * carry name() and the cache file stores it.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Name of the cached file inside the cache directory, "" when there is none. */
    public String path = "";
    /** True while the cached file is to be kept. */
    public boolean pinned;
    public Status status = Status.NONE;
    /** Saved playback progress; 0 means unheard. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
