package com.valneren.audiobible.holybible.hyby;

/**
 * Runnable task that shows the track info dialog for an item without metadata.
 */
final class ShowTrackInfoTask implements Runnable {
	// Audio owning listener
	final Audio219867 audio;
	// Item that audio represents
	final AudioItem item;

	/**
	 * Creates a listener
	 * 
	 * @param audio Owning audio
	 * @param item Item that audio represents
	 */
	ShowTrackInfoTask(Audio219867 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// loading dialog
		audio.removeDialog(3);
		audio.endTrackInfoLoading();
		audio.refreshDisplay();
		// The item has no metadata, so only its title and description are shown and the other
		// fields are cleared.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		// track info dialog
		audio.showDialog(2);
	}
}
