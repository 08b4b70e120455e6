/*
 * A track-info callback bound to one AudioItem that removes dialog 3, fills the activity's
 * trackInfo fields, refreshes the list and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219957$17 implements TrackInfoListener {
    final com.valneren.audiobible.holybible.hyby.Audio219957 outer;
    final com.valneren.audiobible.holybible.hyby.AudioItem item;
    
    Audio219957$17(Audio219957 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
        // A non-null info supplies artist, album and year; null clears them to empty strings. Both
        // branches take title and description from the item and clear the Shoutcast field.
        if(info != null) {
            outer.removeDialog(3);
            outer.hideRefreshAction();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // The fields are set before hideRefreshAction, so the views show this item.
            outer.refreshList();
            // showingTrackInfo is set before showDialog(2) in both branches.
            outer.showingTrackInfo = true;
            outer.hideRefreshAction();
            outer.showDialog(2);
        }
        else {
            outer.removeDialog(3);
            outer.hideRefreshAction();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshList();
            outer.showingTrackInfo = true;
            outer.hideRefreshAction();
            outer.showDialog(2);
        }

    }
}
