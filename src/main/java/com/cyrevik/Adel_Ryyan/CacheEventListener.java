package com.cyrevik.Adel_Ryyan;

/**
 * Events of the download cache.
 */
public interface CacheEventListener {
    /**
     * Told when the status of a cache item changes.
     */
    interface StatusCallback {
        /**
         * @param filename The item's key (its source URI)
         * @param status   The new status
         */
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }
}
