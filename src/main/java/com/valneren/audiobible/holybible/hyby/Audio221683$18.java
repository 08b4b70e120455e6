/*
 * Shows the track-info dialog for one item with no fetched details. Title and description come
 * from the item, while artist, album, year and shoutcast are cleared.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221683$18 implements Runnable {
    final Audio221683 owner;
    final AudioItem item;

    Audio221683$18(Audio221683 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshSpinner();
        this.owner.hideRefreshSpinner();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The list is refreshed and the flag set before dialog 2 opens.
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
