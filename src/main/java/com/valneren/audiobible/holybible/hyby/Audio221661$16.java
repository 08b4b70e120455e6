/*
 * Metadata callback tied to one AudioItem that passes fetched metadata to the activity's
 * showTrackInfo. On an error it still calls showTrackInfo, with empty metadata, so the display
 * goes ahead.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221661$16 implements MetadataFetchTask.AudioListener {
    final Audio221661 owner;
    final AudioItem item;

    Audio221661$16(Audio221661 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error string in lastBadHtml; with any other code the
        // string is dropped.
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
        owner.showTrackInfo(item, TrackMetadata.empty());
    }
}
