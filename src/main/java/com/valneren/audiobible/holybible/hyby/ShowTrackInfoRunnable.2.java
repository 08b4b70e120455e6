package com.valneren.audiobible.holybible.hyby;

/**
 * Shows dialog 2 with no track details. Unlike TrackInfoDialogListener, it calls
 * refreshTrackInfoDialog before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio219950 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio219950 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
