/*
 * Shows dialog 2 for an AudioItem using only its title and description, with artist, album, year
 * and shoutcast left empty, after removing dialog 3.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221685$18 implements Runnable {
	final Audio221685 outer;
	final AudioItem item;

	Audio221685$18(Audio221685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshAction();
		outer.hideRefreshAction();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateAdapter();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
