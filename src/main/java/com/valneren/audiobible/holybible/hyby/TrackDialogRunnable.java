package com.valneren.audiobible.holybible.hyby;

/**
 * Shows the details dialog without fetched info. Artist, album, genre and notes are cleared; title
 * and description come from the item.
 */
final class TrackDialogRunnable implements Runnable {
 	final Audio221684 activity;
	final AudioItem item;
		
	TrackDialogRunnable(final Audio221684 pact, final AudioItem aitem) {
		this.activity = pact;
		this.item = aitem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio221684.access$5100(this.activity);
		Audio221684.access$5300(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackNotes = "";
		this.activity.trackDescription = this.item.description;
		Audio221684.access$4900(this.activity);
		this.activity.trackInfoLoaded = true;
		this.activity.showDialog(2);
	}
}
