package com.valneren.audiobible.holybible.hyby;

/**
 * Passes metadata on to the activity for the item this listener was created with.
 */
final class TrackMetadataListener implements TrackMetadataReader.AudioListener
{
    final Audio221643 audio;
    final AudioItem item;
    
    TrackMetadataListener(final Audio221643 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.audio.onTrackMetadataLoaded(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 store the message. Any other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.audio.trackInfoError = s;
                break;
            }
        }
    }
}
