package com.valneren.audiobible.holybible.hyby;

/**
 * Receives the track metadata of an audio item, or the error of fetching it.
 */
final class PlaybackLoadCallback implements MetadataFetchTask.AudioListener {
    private final AudioItem item;
    private final Audio221689 owner;
    
    PlaybackLoadCallback(Audio221689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -1 and -3 record the URL in lastBadHtml. Every other code is ignored. The info
        // opens without metadata either way.
        switch (errorCode) {
        	case -1:
                owner.lastBadHtml = url;
                break;
        	case -3:
                owner.lastBadHtml = url;
                break;
            default: break;
        }
        owner.showTrackInfo(item, TrackMetadata.empty());
    }
}
