package com.valneren.audiobible.holybible.hyby;

// receives fetched track metadata and fetch errors for an item
final class Audio219976$16 implements MetadataFetchTask.AudioListener {

	final Audio219976 activity;
	final AudioItem item;

	Audio219976$16(Audio219976 audio219976, AudioItem audioitem) {
		super();

		activity = audio219976;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String msg, int errorType) {
		// only these error codes keep the message
		switch (errorType) {
		case -3:
		case -1:
			// Replaces any earlier message; other error types leave lastBadHtml unchanged.
			activity.lastBadHtml = msg;
			break;
		default:
			break;
		}
		activity.showTrackInfo(item, TrackMetadata.empty());
	}
}
