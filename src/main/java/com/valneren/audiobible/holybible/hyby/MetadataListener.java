/*
 * Forwards one metadata fetch's result for a single audio item to the activity's showTrackInfo;
 * errors still reach it with empty metadata, so the display updates either way.
 */
package com.valneren.audiobible.holybible.hyby;

final class MetadataListener implements MetadataFetchTask.AudioListener {

	final Audio221682 activity;
	final AudioItem magicNumber;

	MetadataListener(Audio221682 activity, AudioItem item) {
		this.activity = activity;
		magicNumber = item;
	}

	// Metadata received
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(magicNumber, metadata);
	}

	// error callback; the message is kept for codes -1 and -3
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		default:
			break;

		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
		// Runs for every error code, after the switch.
		activity.showTrackInfo(magicNumber, TrackMetadata.empty());
	}
}
