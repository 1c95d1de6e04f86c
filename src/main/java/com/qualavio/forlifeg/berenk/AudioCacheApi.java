/*
 * Declares the calls clients make on the audio cache, each keyed by a track's uri: progress, state
 * and downloaded flags, downloads and their cancelling, cache files, and lookups. StatusListener
 * receives each uri's state changes.
 */
package com.qualavio.forlifeg.berenk;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheState status);

    void setUsed(String uri, boolean used);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void mergeCache(String filename);

    void select(String filename);

    boolean enqueueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getCacheItem(String uri);

    boolean isTracked(String uri);

    boolean isInCache(String uri);

    String getFilePath(String uri);

    /**
     * Called with the uri and its new state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
