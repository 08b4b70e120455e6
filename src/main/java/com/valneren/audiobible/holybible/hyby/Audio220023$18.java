/*
 * Runnable that fills the owner's track-info fields from the item alone, clearing artist, album,
 * year and shoutcast, refreshes the adapter and replaces dialog 3 with dialog 2, as the TrackInfo
 * callback does when its info is null.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio220023$18 implements Runnable {
	final Audio220023 owner;
	final AudioItem item;

	Audio220023$18(final Audio220023 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshButton();
		owner.hideRefreshButton();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
