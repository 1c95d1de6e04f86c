/*
 * Static checks of the external storage state. canDownload() gives the same answer as isAllowed(),
 * and keepCached() also accepts read-only storage.
 */
package com.qualavio.forlifeg.berenk;

import android.os.Environment;

/**
 * Whether the cache may be used. Without a Context, the only thing to go by is the external storage
 * that holds the cached files.
 */
public class NetworkPolicy {

    // Downloads and deletes write to the cache directory, so the storage must be writable.
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Cached files can still be played from storage mounted read-only.
    public static boolean keepCached() {
        String state = Environment.getExternalStorageState();

        // Example: MEDIA_MOUNTED_READ_ONLY gives true here but false from isAllowed(). Any other
        // state, such as removed, gives false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean canDownload() {
        return NetworkPolicy.isAllowed();
    }
}
