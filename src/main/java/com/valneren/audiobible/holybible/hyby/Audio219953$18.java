/*
 * Follows the same sequence as the listener in Audio219953$17 with no fetched info: only title and
 * description come from the item, the other fields are blanked, and dialog 3 is swapped for dialog
 * 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219953$18 implements Runnable {
	final AudioItem item;
	final Audio219953 audio;

	Audio219953$18(Audio219953 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshItem();
		audio.hideRefreshItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
