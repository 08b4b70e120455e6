/*
 * Fallback that fills the activity's track-info fields from the item alone, with artist, album,
 * year and shoutcast cleared. It then rebinds the adapter and opens dialog 2, the same way the
 * track-info callback does.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221661$18 implements Runnable {

    final Audio221661 owner;
    final AudioItem item;

    Audio221661$18(Audio221661 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
