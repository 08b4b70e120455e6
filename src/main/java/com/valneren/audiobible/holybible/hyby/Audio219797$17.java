/*
 * Track info callback that closes dialog 3 and copies the item's title and description and the
 * returned artist, album and year into the activity. It then refreshes the track list, marks track
 * info as showing and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219797$17 implements TrackInfoListener
{

    Audio219797$17(Audio219797 audio219797, AudioItem audioitem)
    {
        super();
        audio = audio219797;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackList();
        audio.showingTrackInfo = true;
        audio.hideRefreshAction();
        audio.showDialog(2);
    }

    final Audio219797 audio;
    final AudioItem item;
}
