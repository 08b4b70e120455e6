package com.valneren.audiobible.holybible.hyby;

/**
 * Forwards metadata fetch results for one item to the activity.
 */
final class Audio219969MetadataCallback implements MetadataFetchTask.AudioListener {
	final Audio219969 audio;
	final AudioItem  item;
	
	Audio219969MetadataCallback(Audio219969 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url as lastBad7Html; all other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBad7Html = url;
			break;
		}
		audio.showTrackInfoDialog(item, TrackMetadata.empty());
	}
}
