package com.valneren.audiobible.holybible.hyby;

/*
 * Receives the metadata or failure result for a track.
 */
final class AudioTrackCallback implements MetadataFetchTask.AudioListener {
	
	private final Audio221645 audio;
	private final AudioItem item;
	
	AudioTrackCallback(Audio221645 audioService, AudioItem item) {
		this.audio = audioService;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Only status codes -3 and -1 store the message in lastBadHtml. Other codes are ignored, and
	 * no dialog is shown on failure.
	 */
	@Override
	public final void onError(String message, int statusCode) {
		// only these status codes record the message
		switch (statusCode) {
		case -3 : {
			audio.lastBadHtml = message;
			break;
		}
		case -1 : {
			audio.lastBadHtml = message;
			break;
		}
		}
		audio.showTrackInfo(item, TrackMetadata.empty());
	}

}
