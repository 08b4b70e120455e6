/*
 * Relays the outcome of a metadata fetch for one audio item to its Audio221683 owner, which shows
 * the item's track info on success and on error.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221683$16 implements MetadataFetchTask.AudioListener {
    final Audio221683 owner;
    final AudioItem item;

    Audio221683$16(Audio221683 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 keep the returned html on the owner; any error code still shows the
        // item, with empty metadata.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
        this.owner.showTrackInfo(this.item, TrackMetadata.empty());
    }
}
