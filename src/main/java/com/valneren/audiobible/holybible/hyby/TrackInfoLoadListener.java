package com.valneren.audiobible.holybible.hyby;

/**
 * Listener that receives track file information and shows it in the track info dialog.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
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
	TrackInfoLoadListener(Audio219867 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// loading dialog
		audio.removeDialog(3);
		audio.endTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		// Missing info clears the fields to empty strings so values from a previous track are not
		// shown.
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is always cleared for tracks loaded through this listener.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		// showingTrackInfo is set before refreshDisplay so the refresh reflects the info being
		// shown.
		audio.showingTrackInfo = true;
		audio.refreshDisplay();
		// track info dialog
		audio.showDialog(2);
	}
}
