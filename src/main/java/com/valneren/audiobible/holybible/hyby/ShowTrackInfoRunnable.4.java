package com.valneren.audiobible.holybible.hyby;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio221682 activity;
	final AudioItem magicNumber;

	ShowTrackInfoRunnable(Audio221682 activity, AudioItem item) {
		this.activity = activity;
		magicNumber = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		// Unlike TrackInfoLoadListener, this prepares the dialog before the fields are set.
		activity.prepareTrackInfoDialog();
		activity.trackTitle = magicNumber.title;
		// Only the item's own title and description are shown here; all other fields are blanked.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = magicNumber.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
