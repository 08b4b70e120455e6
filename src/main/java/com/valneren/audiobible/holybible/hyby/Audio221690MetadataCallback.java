/*
 * Passes the result of one track's metadata lookup to Audio221690, showing either the fetched
 * metadata or, after an error, empty metadata.
 */
package com.valneren.audiobible.holybible.hyby;

/**
 * Receives a track's metadata, or an error message with its code.
 */
final class Audio221690MetadataCallback implements MetadataFetchTask.AudioListener {
	final Audio221690 outer;
	final AudioItem item;
	
	Audio221690MetadataCallback(Audio221690 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override public final void onMetadata(TrackMetadata meta) {
		this.outer.showTrackInfo(this.item, meta);
	}
	
	@Override public final void onError(String errorMsg, int errorType) {
		// Codes -3 and -1 keep the message in lastBadHtml; any other code drops it, but every
		// error still shows the track with empty metadata.
		switch (errorType) {
			case -3:
				this.outer.lastBadHtml = errorMsg;
			break;
			case -1:
				this.outer.lastBadHtml = errorMsg;
			break;
		}
		this.outer.showTrackInfo(this.item, TrackMetadata.empty());
	}
}
