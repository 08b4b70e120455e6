/*
 * Fills the track info fields of Audio219953 from the item and the fetched TrackInfo, refreshes
 * the playlist view, then closes dialog 3 and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219953$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio219953 audio;

	Audio219953$17(Audio219953 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.hideRefreshItem();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than leaving values from an earlier
		// track.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.hideRefreshItem();
		audio.showDialog(2);
	}
}
