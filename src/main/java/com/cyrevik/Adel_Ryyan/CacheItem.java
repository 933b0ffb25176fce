package com.cyrevik.Adel_Ryyan;

/**
 * The cache state of one item, kept by AudioCacheMap under the item's source URI.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True when a downloaded copy of the item is kept in the cache folder
     */
    public boolean offline;

    /**
     * Name of the cached file within the cache folder (see AudioCacheMap.getFilePath)
     */
    public String filePath = "";

    public CacheStatus status = CacheStatus.NONE;

    /**
     * Playback progress of the item
     */
    public int progress;

    /**
     * @return A fresh item that is not cached and has no status
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
