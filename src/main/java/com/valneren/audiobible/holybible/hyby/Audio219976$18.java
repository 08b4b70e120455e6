package com.valneren.audiobible.holybible.hyby;

// shows the track info dialog with only the item's title and description
final class Audio219976$18 implements Runnable {

	final Audio219976 activity;
	final AudioItem item;

	Audio219976$18(Audio219976 audio219976, AudioItem audioitem) {
		super();

		activity = audio219976;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshProgress();
		// Unlike the fetched-info path, stopRefreshProgress runs here before showingTrackInfo is
		// set; only title and description are filled.
		activity.stopRefreshProgress();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
