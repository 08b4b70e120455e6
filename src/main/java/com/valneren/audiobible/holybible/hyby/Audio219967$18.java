/*
 * Runnable that gives the same display as the track-info listener's null-info case. It removes
 * dialog 3, hides the refresh action and fills title and description from the item, leaving
 * artist, album, year and shoutcast empty. It then refreshes the track list and shows dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219967$18 implements Runnable {
	
	final AudioItem item;
	final com.valneren.audiobible.holybible.hyby.Audio219967 audio;
	
    Audio219967$18(com.valneren.audiobible.holybible.hyby.Audio219967 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void run() {
		audio.removeDialog(3);
        audio.hideRefreshAction();
		audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackList();
		audio.showingTrackInfo = true;
    	audio.showDialog(2);
    }

}
