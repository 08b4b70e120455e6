/*
 * Handles the track-info result for one audio item. It closes dialog 3 and fills the owner's
 * track-info fields from the item and the result, blanking artist, album and year when the result
 * is null. It then refreshes the list and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221692$17 implements TrackInfoListener {
	final Audio221692 owner;

	Audio221692$17(Audio221692 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshButton();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.hideRefreshButton();
		owner.showDialog(2);
	}

	final AudioItem item;
}
