/*
 * Fills the activity's track-info fields from the item and the delivered TrackInfo, refreshes the
 * list, and then replaces dialog 3 with dialog 2 while progress refresh restarts.
 */
package com.valneren.audiobible.holybible.hyby;

// shows the track info dialog once the track info is available
final class Audio219976$17 implements TrackInfoListener {

	final Audio219976 activity;
	final AudioItem item;

	Audio219976$17(Audio219976 audio219976, AudioItem audioitem) {
		super();

		activity = audio219976;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopRefreshProgress();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		// Set before startRefreshProgress and showDialog(2) run.
		activity.showingTrackInfo = true;
		activity.startRefreshProgress();
		activity.showDialog(2);
	}
}
