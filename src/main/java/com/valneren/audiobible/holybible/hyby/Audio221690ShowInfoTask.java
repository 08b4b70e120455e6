/*
 * Fills Audio221690's track info fields from the item alone, refreshes the list and opens dialog
 * 2.
 */
package com.valneren.audiobible.holybible.hyby;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio221690ShowInfoTask implements Runnable {
	final Audio221690 outer;
	final AudioItem item;
	
	Audio221690ShowInfoTask(Audio221690 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopRefreshAnimation();
		this.outer.stopRefreshAnimation();
		this.outer.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked so that values from a track shown earlier
		// don't carry over.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
