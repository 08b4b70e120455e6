package com.valneren.audiobible.holybible.hyby;

/**
 * Audio listener for metadata task called after metadata has been loaded or an error occurs
 */
final class TrackAudioListener implements MetadataFetchTask.AudioListener {
	// Audio owning listener
	final Audio219867 audio;
	// Item that audio represents
	final AudioItem item;

	/**
	 * Creates a listener.
	 * 
	 * @param audio Owning audio
	 * @param item Item that audio represents
	 */
	TrackAudioListener(Audio219867 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The item is passed along so the owner can tell which item the metadata belongs to.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String text, int msg) {
		// error codes -3 and -1 keep the text that came with the error
		switch(msg) {
			// All other error codes are ignored and leave lastBadHtml unchanged.
			case -3: case -1: audio.lastBadHtml = text; break;
		}
		audio.showTrackInfo(item, TrackMetadata.empty());
	}
}
