/*
 * Receives metadata results for one audio item and passes them to the owner's track-info display.
 * For error statuses -3 or -1 it stores the error message on the owner, and on any error it shows
 * empty metadata.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221692$16 implements MetadataFetchTask.AudioListener {
	final Audio221692 owner;

	Audio221692$16(Audio221692 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorMsg, int errorStatus) {
		switch (errorStatus) {
		case -3:
		case -1:
			owner.lastBad7Html = errorMsg;
			break;
		default:
			break;
		}
		owner.showTrackInfo(item, TrackMetadata.empty());
	}

	final AudioItem item;
}
