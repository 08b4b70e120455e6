/*
 * Runnable that shows track info for one item without fetched details. It closes dialog 3, fills
 * the title and description from the item, blanks the other fields, refreshes the list and opens
 * dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219797$18
    implements Runnable
{

    Audio219797$18(Audio219797 audio219797, AudioItem audioitem)
    {
        super();
        audio = audio219797;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        // Here the refresh action is hidden again right away, before the fields are updated.
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // Blanking clears any artist, album, year and shoutcast values left by an earlier track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio219797 audio;
    final AudioItem item;
}
