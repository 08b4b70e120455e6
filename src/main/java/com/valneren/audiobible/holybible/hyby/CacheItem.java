package com.valneren.audiobible.holybible.hyby;

/**
 * One entry of the offline cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The track's file is in the cache. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Where the file is, or is to be, kept. */
    public String path = "";
    /** Where playback of the track stopped, in ms. */
    public int position;

    /** The entry of a track that the cache doesn't know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
