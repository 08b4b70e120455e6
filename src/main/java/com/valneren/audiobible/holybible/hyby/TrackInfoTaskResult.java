package com.valneren.audiobible.holybible.hyby;

/**
 * What a track-info task found for a track: its metadata, null when it could not be read.
 */
public class TrackInfoTaskResult {

    private final AudioItem item;
    private final TrackMetadata metadata;

    public TrackInfoTaskResult(AudioItem item, TrackMetadata metadata) {
        this.item = item;
        this.metadata = metadata;
    }

    public AudioItem getItem() {
        return item;
    }

    public TrackMetadata getMetadata() {
        return metadata;
    }
}
