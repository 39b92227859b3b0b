/*
 * Declares the calls a bound client makes on the audio cache, all addressed by a string key per
 * item. They cover lookups of an item, its file and state, updates of its progress, status, flag
 * and priority, and requests to download, cancel or delete. StatusListener reports a key together
 * with its new CacheState.
 */
package com.mivorio.dev452380.app474854;

/**
 * What AudioCacheService offers to its bound clients.
 */
public interface CacheConnection {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    String getCacheDirectory();
    void setCurrentFile(String filename);
    boolean hasFile(String key);
    boolean isCached(String key);
    CacheItem getItem(String key);
    String getFilePath(String key);
    String getFileName(String key);
    void setItemProgress(String key, int progress, CacheItem.CacheState status);
    void setItemStatus(String key, CacheItem.CacheState status);
    void setItemFlag(String key, boolean hasFile);
    void setItemPriority(String key, int priority);
    boolean downloadItem(String key);
    void cancelDownload(String key);
    boolean deleteItem(String key);
}
