/*
 * Fills Audio221685's track-info fields from a TrackInfo result for one AudioItem, refreshes the
 * adapter, then removes dialog 3 and shows dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221685$17 implements TrackInfoListener {
	final Audio221685 outer;
	final AudioItem item;

	Audio221685$17(Audio221685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.hideRefreshAction();

		outer.trackInfoTitle = item.title;
		// Title and description always come from the item; a null result leaves artist, album and
		// year empty.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateAdapter();

		outer.showingTrackInfo = true;
		outer.hideRefreshAction();
		outer.showDialog(2);
	}
}
