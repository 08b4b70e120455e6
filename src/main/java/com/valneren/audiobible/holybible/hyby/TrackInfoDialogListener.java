/*
 * When track info arrives, it closes dialog 3 and fills the owner's track-info fields from the
 * item and the result. It then refreshes the list, sets showingTrackInfo and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class TrackInfoDialogListener implements TrackInfoListener {
	
	final Audio219950 owner;
	final AudioItem item;
	
	TrackInfoDialogListener(final Audio219950 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from the previous track are not
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.hideRefreshAction();
		owner.showDialog(2);
	}
	
}
