package com.valneren.audiobible.holybible.hyby;

/**
 * Told the tags of a track's file; null when it has none that could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
