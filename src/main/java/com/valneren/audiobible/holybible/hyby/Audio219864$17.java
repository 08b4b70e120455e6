/*
 * Takes a TrackInfo result for one AudioItem and copies it into the owner's trackInfo fields, with
 * title and description always taken from the item. It then removes dialog 3, refreshes the list,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class TrackInfoResultListener implements TrackInfoListener 
{

        TrackInfoResultListener(Audio219864 audio219864, AudioItem audioitem)
        {
            owner = audio219864;
            item = audioitem;
        }

        // Implementation from TrackInfoListener

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            owner.removeDialog(3);
            owner.stopRefreshAnimation();
            owner.trackInfoTitle = item.title;
            // A null result sets artist, album and year to empty strings.
            if(trackinfo != null)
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
            // Cleared in both branches, so a value from an earlier track is not left behind.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshList();
            owner.showingTrackInfo = true;
            owner.stopRefreshAnimation();
            owner.showDialog(2);
        }

        final Audio219864 owner;

        final AudioItem item;
}
