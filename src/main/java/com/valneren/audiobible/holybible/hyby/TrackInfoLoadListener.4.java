package com.valneren.audiobible.holybible.hyby;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Audio221682 activity;
	final AudioItem magicNumber;

	TrackInfoLoadListener(Audio221682 activity, AudioItem item) {
		this.activity = activity;
		magicNumber = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackTitle = magicNumber.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = magicNumber.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
