/*
 * Fills the track info fields of Audio219969 from a TrackInfo result plus the item's own title and
 * description, refreshes the adapter, then swaps dialog 3 for dialog 2. A null TrackInfo leaves
 * artist, album and year as empty strings, and the Shoutcast field is always cleared.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219969TrackInfoCallback implements  TrackInfoListener {
	final Audio219969 audio;
	final AudioItem item;
	
	Audio219969TrackInfoCallback(Audio219969 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle       = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist  = trackInfo.artist;
			audio.trackInfoAlbum   = trackInfo.album;
			audio.trackInfoYear    = trackInfo.year;
		} else {
			audio.trackInfoArtist  = "";
			audio.trackInfoAlbum   = "";
			audio.trackInfoYear    = "";
		}
		audio.trackInfoShoutcast   = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		// Set before hideRefreshAction is called, so the refresh sees the dialog as showing.
		audio.showingTrackInfo     = true;
		audio.hideRefreshAction();
		audio.showDialog(2);
	}
}
