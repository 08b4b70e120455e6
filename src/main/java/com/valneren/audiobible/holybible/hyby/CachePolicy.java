package com.valneren.audiobible.holybible.hyby;

import android.os.Environment;

/**
 * When the offline cache may keep and fetch tracks.
 */
public final class CachePolicy {

    // Queued tracks are fetched when the cache is next synced with the playlist.
    private static final boolean AUTO_DOWNLOAD = true;

    private CachePolicy() {
    }

    /** The cache lives on external storage, so it needs that storage mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
