/*
 * Shows track info for one item using only its title and description, with the artist, album, year
 * and shoutcast fields cleared. It closes dialog 3 first and opens dialog 2 last.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221692$18 implements Runnable {
	final Audio221692 owner;
	
	Audio221692$18(Audio221692 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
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
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
}
