/*
 * Fallback that shows the info dialog using only the item's title and description, with every
 * other track-info field blank.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219898$18 implements Runnable {
    final Audio219898 audio;
    final AudioItem item;

    Audio219898$18(Audio219898 audio, AudioItem recording) {
        super();
        this.audio = audio;
        item = recording;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	audio.stopRefreshAnimation();
    	audio.stopRefreshAnimation();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.refreshList();
    	// Set before showDialog, the same order the listener path uses.
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
    }
}
