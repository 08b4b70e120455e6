/*
 * Keeps the offline cache's per-track entries in a HashMap keyed by track uri, implements
 * CacheLoader over it, and flattens itself into a Parcel so the saver and loader services can keep
 * it in a file. Reads never add entries: getItem returns the shared CacheItem.empty() for unknown
 * names. Every setter goes through entry(), which creates the entry on first write, and
 * setItemState also reports each change to the single registered StatusListener. Track file names
 * come from the uri's hash plus a cleaned extension, inside a fixed folder on external storage.
 */
package com.valneren.audiobible.holybible.hyby;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache's entries in memory, keyed by track uri. It travels in intents to the
 * services that save and load it.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /** The map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A name is present only after some setter has written to it, which is exactly what hasItem
     * reports.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not written to the parcel, so a map rebuilt by CREATOR starts without a listener.
     */
    private StatusListener listener;

    /**
     * Creates an entry with state NONE, empty path and position 0 on first use. Writes must come
     * through here so they never land on the shared empty item.
     */
    private CacheItem entry(String name) {
        CacheItem item = items.get(name);
        if (item == null) {
            item = new CacheItem();
            items.put(name, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.valneren.audiobible.holybible.hyby/audio-cache").getPath();
    }

    /** The file that a track is kept in: named after its uri, keeping its extension. */
    @Override
    public String generatePath(String name) {
        return new File(getCacheDirectory(), getItemName(name)).getPath();
    }

    @Override
    public String getItemName(String name) {
        // A uri with no '/' gives lastIndexOf -1, so the whole uri is kept.
        String last = name.substring(name.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        // Characters other than letters, digits and dots are dropped from the extension. For
        // "a.mp3?x=1" the extension ".mp3?x=1" becomes ".mp3x1"; a name without a dot gets none.
        String extension = (dot >= 0) ? last.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // The hash is printed as unsigned hex, so a negative hashCode still gives at most eight
        // digits and no minus sign.
        return Integer.toHexString(name.hashCode()) + extension;
    }

    @Override
    public CacheItem getItem(String name) {
        CacheItem item = items.get(name);
        // Unknown names share one empty item, so callers may read what this returns but must not
        // change it.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getFilePath(String name) {
        return getItem(name).path;
    }

    @Override
    public CacheItem.CacheState getItemState(String name) {
        return getItem(name).state;
    }

    @Override
    public boolean hasItem(String name) {
        return items.containsKey(name);
    }

    @Override
    public boolean isCached(String name) {
        return getItem(name).cached;
    }

    @Override
    public void setItemCached(String name, boolean cached) {
        entry(name).cached = cached;
    }

    @Override
    public void setItemPath(String name, String path) {
        entry(name).path = path;
    }

    @Override
    public void setItemPosition(String name, int position) {
        entry(name).position = position;
    }

    @Override
    public void setItemState(String name, CacheItem.CacheState state) {
        entry(name).state = state;
        if (listener != null) {
            // Called on every set, even when the new state equals the old one.
            listener.onStatusChanged(name, state);
        }
    }

    @Override
    public void setItemStateAt(String name, int position, CacheItem.CacheState state) {
        // The position is stored first, so a listener that reads the item during the state change
        // already sees it.
        setItemPosition(name, position);
        setItemState(name, state);
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout is the count, then for each entry its key, cached as 1 or 0, the state's enum
        // name, the path and the position. createFromParcel reads in this order, and renaming a
        // CacheState makes saved files fail to load.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeString(e.getKey());
            out.writeInt(e.getValue().cached ? 1 : 0);
            out.writeString(e.getValue().state.name());
            out.writeString(e.getValue().path);
            out.writeInt(e.getValue().position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the stored size; a count of 0 or below yields an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.entry(in.readString());
                item.cached = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.path = in.readString();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
