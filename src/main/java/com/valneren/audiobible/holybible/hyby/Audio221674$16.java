/*
 * Listener bound to one activity and item: metadata goes to showTrackInfo, and on error codes -3
 * and -1 the error string is kept in lastBadHtml. The item is then shown with empty metadata, so
 * track info appears in every case.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221674$16 implements MetadataFetchTask.AudioListener {
    final Audio221674 activity;
    final AudioItem item;

    Audio221674$16(final Audio221674 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String s, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = s;
                break;
            }
            default:
                break;
        }
        this.activity.showTrackInfo(this.item, TrackMetadata.empty());
    }
}
