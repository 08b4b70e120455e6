/*
 * Passes the result of a metadata fetch for one AudioItem back to its Audio219864 owner, which
 * shows track info from the fetched metadata or, on any error, from TrackMetadata.empty().
 */
package com.valneren.audiobible.holybible.hyby;

final class AudioItemListener implements MetadataFetchTask.AudioListener {
    final Audio219864 owner;

    final AudioItem item;

    AudioItemListener(final Audio219864 audio219864_1, final AudioItem audioitem) {
        owner = audio219864_1;
        item = audioitem;
    }

    // Implementation from AudioListener

    @Override
    public final void onMetadata(final TrackMetadata trackinfo) {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(final String s, final int i) {
        // Codes -3 and -1 also store the error string in owner.lastBadHtml before the empty result
        // is shown; other codes only show it.
        switch (i) {
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
        owner.showTrackInfo(item, TrackMetadata.empty());
    }
}
