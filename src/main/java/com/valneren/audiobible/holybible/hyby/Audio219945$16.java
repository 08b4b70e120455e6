package com.valneren.audiobible.holybible.hyby;

final class Audio219945$16 implements TrackMetadataLoader.AudioListener {
    final Audio219945 this$0;
    final com.valneren.audiobible.holybible.hyby.AudioItem val$item;

    Audio219945$16(final Audio219945 this$0, final com.valneren.audiobible.holybible.hyby.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackLoaded(final TrackMetadata metadata) {
        Audio219945.access$3100(this$0, val$item, metadata);
    }

    @Override
    public final void onError(final String message, final int type) {
        // Only types -3 and -1 record the message in metadataError; every other type is dropped,
        // leaving any earlier message in place.
        switch (type) {
        case -3:
        case -1: {
            this$0.metadataError = message;
            break;
        }
        default:
            break;
        }
    }
}
