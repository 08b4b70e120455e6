/*
 * Takes fetched track info for one item and fills the owner's track-info fields, using empty
 * strings when the result is null. It then refreshes the list and swaps dialog 3 for dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221683$17 implements TrackInfoListener {
    final Audio221683 owner;
    final AudioItem item;

    Audio221683$17(Audio221683 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(3);
        this.owner.hideRefreshSpinner();
        // Title and description always come from the item, never from the fetched result.
        this.owner.trackInfoTitle = this.item.title;
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.hideRefreshSpinner();
        this.owner.showDialog(2);
    }
}
