package com.valneren.audiobible.holybible.hyby;

/**
 * The offline cache's entries, one per track uri: whether the track's file is kept, where, and
 * what state the track is in.
 */
public interface CacheLoader {

    interface StatusListener {
        void onStatusChanged(String name, CacheItem.CacheState state);
    }

    String generatePath(String name);

    String getCacheDirectory();

    CacheItem getItem(String name);

    String getFilePath(String name);

    String getItemName(String name);

    CacheItem.CacheState getItemState(String name);

    boolean hasItem(String name);

    boolean isCached(String name);

    void setItemCached(String name, boolean cached);

    void setItemPath(String name, String path);

    void setItemPosition(String name, int position);

    void setItemState(String name, CacheItem.CacheState state);

    void setItemStateAt(String name, int position, CacheItem.CacheState state);

    void setStatusListener(StatusListener listener);
}
