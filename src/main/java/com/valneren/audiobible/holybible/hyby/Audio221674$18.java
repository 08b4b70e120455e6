/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast left blank. It then rebuilds the playlist adapter, marks track info as showing, and
 * shows dialog 2 after removing dialog 3.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221674$18 implements Runnable {
    final Audio221674 activity;
    final AudioItem item;

    Audio221674$18(final Audio221674 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setupPlaylistAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
