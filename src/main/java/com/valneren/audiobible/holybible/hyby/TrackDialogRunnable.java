package com.valneren.audiobible.holybible.hyby;

/**
 * Shows the details dialog without fetched info. Artist, album, year and status are cleared; title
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
		if (!Audio221684_PlaylistManager.isExpanding(this.activity))
			this.activity.stopRefreshSpinner();
		if (!Audio221684_PlaylistManager.isExpanding(this.activity))
			this.activity.stopRefreshSpinner();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.setupTrackList();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
