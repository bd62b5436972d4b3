package com.elratec.berbezakastathomasarya;

/**
 * Implemented by what follows the status of the items in an AudioCacheMap.
 */
public interface CacheStatusListener
{
    /**
     * Told of each status change of an item, with the item's key.
     */
    interface StatusCallback
    {
        void notifyStatusChanged(String filename, CacheItem.Status status);
    }
}
