/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty. It then refreshes the list, sets showingTrackInfo and replaces dialog 3 with
 * dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class TrackInfoShowRunnable implements Runnable {
    final Audio219864 owner;

    final AudioItem item;

    TrackInfoShowRunnable(final Audio219864 audio219864_1, final AudioItem audioitem) {
        owner = audio219864_1;
        item = audioitem;
    }

    // Implementation from Runnable

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.stopRefreshAnimation();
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
}
