/*
 * Shows dialog 2 for one item using only its title and description, with every other track info
 * field blanked.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221693$18 implements Runnable {

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // Emptied so values from an earlier item do not show in the dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }


    final Audio221693 audio;
    final AudioItem item;

    Audio221693$18(Audio221693 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }
}
