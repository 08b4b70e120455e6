/*
 * A metadata callback bound to one AudioItem: it passes fetched metadata to the activity's
 * showTrackInfo, and on an error it passes empty metadata.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219957$16 implements MetadataFetchTask.AudioListener {
    final com.valneren.audiobible.holybible.hyby.Audio219957 outer;
    final com.valneren.audiobible.holybible.hyby.AudioItem item;
    
    Audio219957$16(Audio219957 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onMetadata(TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String text, int code) {
        // Codes -3 and -1 first keep the error text in lastHtml. Every other code goes straight on
        // to showing empty metadata.
        switch(code) {
            case -3:
            case -1: {
                outer.lastHtml = text;
            }
        }

        outer.showTrackInfo(item, TrackMetadata.empty());
    }
}
