/*
 * A mutable record for one cached url, whose public fields callers read and write directly; a new
 * item has no file, state NONE, is unused and has progress 0.
 */
package com.qualavio.forlifeg.berenk;

/**
 * What the cache knows about one url: the name of its file in the cache directory, its state, whether
 * the file is downloaded and in use, and the download progress.
 */
public class CacheItem {

    // Never null, so callers can test its length directly
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean used;
    public int progress;

    /**
     * Returns a new instance on every call, so a caller can change it without touching any other
     * item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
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
}
