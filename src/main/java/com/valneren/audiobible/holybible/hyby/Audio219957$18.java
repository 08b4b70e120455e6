/*
 * Removes dialog 3, then shows dialog 2 with only the item's own title and description. Artist,
 * album, year and Shoutcast are cleared.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219957$18 implements Runnable {
    final com.valneren.audiobible.holybible.hyby.Audio219957 outer;
    final com.valneren.audiobible.holybible.hyby.AudioItem item;
    
    Audio219957$18(Audio219957 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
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
        outer.refreshList();
        // Set before showDialog(2), as the track-info callback does.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
