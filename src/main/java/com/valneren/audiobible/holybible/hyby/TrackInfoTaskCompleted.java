package com.valneren.audiobible.holybible.hyby;

/**
 * Told, on the main thread, what a track-info task found.
 */
public interface TrackInfoTaskCompleted {
    void trackInfoTaskCompleted(TrackInfoTaskResult result);
}
