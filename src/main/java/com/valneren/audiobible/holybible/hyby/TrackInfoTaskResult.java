package com.valneren.audiobible.holybible.hyby;

/**
 * What a track-info task found: the track's stream metadata, TrackMetadata.empty() for a file,
 * or null when the track could not be read.
 */
public class TrackInfoTaskResult {

    private final TrackMetadata metadata;

    public TrackInfoTaskResult(TrackMetadata metadata) {
        this.metadata = metadata;
    }

    public TrackMetadata getMetadata() {
        return metadata;
    }
}
