/*
 * Passes the result of a metadata fetch for one AudioItem back to Audio219945.onTrackInfoReady. On
 * error it still calls onTrackInfoReady, with TrackMetadata.empty(), so the activity gets a
 * callback for success and for failure alike.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219945$16 implements MetadataFetchTask.AudioListener {
    final Audio219945 this$0;
    final com.valneren.audiobible.holybible.hyby.AudioItem val$item;

    Audio219945$16(final Audio219945 this$0, final com.valneren.audiobible.holybible.hyby.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this$0.onTrackInfoReady(val$item, metadata);
    }

    @Override
    public final void onError(final String message, final int type) {
        // Only types -3 and -1 keep the message, in lastBad7Html; any other type drops it.
        switch (type) {
        case -3:
        case -1: {
            this$0.lastBad7Html = message;
            break;
        }
        default:
            break;
        }
        this$0.onTrackInfoReady(val$item, TrackMetadata.empty());
    }
}
