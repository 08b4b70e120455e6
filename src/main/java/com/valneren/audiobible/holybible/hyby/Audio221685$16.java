/*
 * Passes metadata fetched for one AudioItem to showTrackInfo; on error it shows empty metadata
 * instead, and for codes -3 and -1 it also keeps the returned html in lastBadHtml.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221685$16 implements MetadataFetchTask.AudioListener {
	final Audio221685 outer;
	final AudioItem item;

	Audio221685$16(Audio221685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public final void onMetadata(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
    public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
		outer.showTrackInfo(item, TrackMetadata.empty());
	}
}
