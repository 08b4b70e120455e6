/*
 * Once a track info lookup answers, copies the result for one item into Audio221690's fields,
 * refreshes the list and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

/**
 * Receives track info and shows it in the track info dialog.
 */
final class Audio221690TrackInfoCallback implements TrackInfoListener {
	final Audio221690 outer;
	final AudioItem item;
	
	Audio221690TrackInfoCallback(Audio221690 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.stopRefreshAnimation();
		this.outer.trackInfoTitle = this.item.title;
		// A null info is handled like an empty result: artist, album and year become empty
		// strings, so no values from another track remain.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast is cleared whatever info holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		this.outer.showingTrackInfo = true;
		this.outer.stopRefreshAnimation();
		this.outer.showDialog(2);
	}
}
