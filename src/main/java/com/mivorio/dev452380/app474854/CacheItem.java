/*
 * Holds the mutable cache record of one track: state, progress, priority, pinned flag and file
 * name. A new item starts as NONE with an empty file name and no file.
 */
package com.mivorio.dev452380.app474854;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. pinned means the item has its downloaded file; fileName is that
 * file's name in the map's directory.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed so serialized items stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY
    }

    CacheState state = CacheState.NONE;
    int progress;
    int priority;
    boolean pinned;
    String fileName = "";

    /**
     * Returns a new object on every call, so callers may change it freely.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
