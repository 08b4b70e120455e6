/*
 * Track-info callback that closes dialog 3, fills the activity's trackInfo fields from the item
 * and the info it receives, rebinds the playlist adapter and then opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221661$17 implements TrackInfoListener {
    final Audio221661 owner;
    final AudioItem item;

    Audio221661$17(Audio221661 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so values from the
        // previous track are not shown.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}
