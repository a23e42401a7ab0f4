/*
 * Holds the settings for one thumbnail cache: its name plus a memory threshold and a persistence
 * threshold, all passed through the constructor unchanged.
 */
package com.britenia.zanplayer.component.imagecache;

/**
 * 缩略图缓存参数对象
 */
public class ThumbnailCacheParameters {
    public static final String TAG = "ThumbnailCacheParameters";
    public String cacheName;
    
    public int memoryThreshold;
    
    public int persistenceThreshold;

    public ThumbnailCacheParameters(String cacheName, int cacheMemoryThreshold,
            int cachePersistanceThreshold) {
        this.cacheName = cacheName;
        this.memoryThreshold = cacheMemoryThreshold;
        this.persistenceThreshold = cachePersistanceThreshold;
    }
}
