/*
 * Receives track info for one audio item and copies it, together with the item's title and
 * description, into the activity's track-info fields. It then refreshes the playlist adapter and
 * swaps dialog 3 for dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class TrackInfoDialogCallback implements TrackInfoListener{

    TrackInfoDialogCallback(Audio219960 param1, AudioItem param2) {
        activity = param1;
        item = param2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // Null info clears artist, album and year to empty strings, so values from an earlier
        // track never carry over.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }

    private final Audio219960 activity;
    private final AudioItem item;
}
