/*
 * Handles retrieved track info for one list item: closes dialog 3, fills the track info fields on
 * the Audio221693 instance, refreshes the list and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

// Fills the track info fields from the retrieved info and shows the track info dialog.
final class Audio221693$17 implements TrackInfoListener {

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked rather than kept
        // from an earlier track.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.stopRefreshAnimation();
        audio.showDialog(2);
    }


    final Audio221693 audio;
    final AudioItem item;

    Audio221693$17(Audio221693 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }
}
