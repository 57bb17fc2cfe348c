package com.mivorio.dev746621.app1059582;

/**
 * Implemented by the service that keeps the audio cache.
 */
public interface CacheCallback {

    /**
     * Told by an AudioCacheMap after it changed an item.
     */
    public interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
