/*
 * Receives looked-up track info for one item and shows it in the activity. It closes dialog 3,
 * fills the activity's trackInfo fields, refreshes the list and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219945$17 implements TrackInfoListener {
    final Audio219945 this$0;
    final com.valneren.audiobible.holybible.hyby.AudioItem val$item;

    Audio219945$17(final Audio219945 this$0, final com.valneren.audiobible.holybible.hyby.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        // With no trackInfo, artist, album and year become empty strings; title and description
        // still come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.stopRefreshAnimation();
        this$0.showDialog(2);
    }
}
