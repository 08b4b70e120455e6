/*
 * Forwards a metadata fetch outcome for one AudioItem to its Audio221653 owner; on error it passes
 * empty metadata, so showTrackInfo is called either way.
 */
package com.valneren.audiobible.holybible.hyby;

// Handles the result of attempting to load the metadata information for an audio track.
final class MetadataAudioListener implements MetadataFetchTask.AudioListener {
    private final Audio221653 owner;
    private final AudioItem item;

    MetadataAudioListener(Audio221653 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String data, int status) {
        // Codes -3 and -1 keep the returned data in owner.lastBadHtml; other codes discard it.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = data;
                break;

            default:
                break;
        }
        owner.showTrackInfo(item, TrackMetadata.empty());
    }
}
