/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description, clearing artist,
 * album, year and Shoutcast, as Audio219969TrackInfoCallback does for a null result.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219969TrackInfoRunnable implements Runnable {
	final Audio219969 audio;
	final AudioItem item;
	
	Audio219969TrackInfoRunnable(Audio219969 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.hideRefreshAction();
		
		audio.trackInfoTitle       = item.title;
		audio.trackInfoArtist      = "";
		audio.trackInfoAlbum       = "";
		audio.trackInfoYear        = "";
		audio.trackInfoShoutcast   = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		audio.showingTrackInfo          = true;
		audio.showDialog(2);
	}
}
