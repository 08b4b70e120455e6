/*
 * On TrackInfo for one item, copies title and description from the item and artist, album and year
 * from the info, using empty strings when info is null, into the owner, clears the shoutcast
 * field, refreshes the adapter, then replaces dialog 3 with dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio220023$17 implements TrackInfoListener {
	final Audio220023 owner;
	final AudioItem item;
	
	Audio220023$17(final Audio220023 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshButton();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateAdapter();
		owner.showingTrackInfo = true;
		owner.hideRefreshButton();
		owner.showDialog(2);
	}
}
