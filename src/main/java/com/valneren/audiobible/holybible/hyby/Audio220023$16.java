/*
 * Metadata callback for one AudioItem: both outcomes show track info on the owner, an error with
 * empty metadata, and for tries of -3 or -1 the error HTML is also kept in lastBadHtml.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio220023$16 implements MetadataFetchTask.AudioListener {
	final Audio220023 owner;
	final AudioItem item;

	Audio220023$16(final Audio220023 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int tries) {
		owner.showTrackInfo(item, TrackMetadata.empty());
		switch (tries) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				return;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
}
