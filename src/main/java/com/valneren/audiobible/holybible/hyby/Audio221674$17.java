/*
 * Fills the activity's track-info fields from the item and the fetched TrackInfo, rebuilds the
 * playlist adapter, marks track info as showing and shows dialog 2 after removing dialog 3.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221674$17 implements TrackInfoListener {
    final Audio221674 activity;
    final AudioItem item;

    Audio221674$17(final Audio221674 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier track are
        // never shown for this one.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setupPlaylistAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.hideRefreshAction();
        this.activity.showDialog(2);
    }
}
