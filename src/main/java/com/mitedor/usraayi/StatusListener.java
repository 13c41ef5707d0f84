package com.mitedor.usraayi;

// Told each time a cache entry's status changes
public interface StatusListener
{
    /**
     * requestId names the cache entry whose status just changed.
     */
    void setItemStatus(String requestId, CacheItem.Status status);
}
