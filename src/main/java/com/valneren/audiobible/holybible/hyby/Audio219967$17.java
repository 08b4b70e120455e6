/*
 * Handles a track-info result for one item by removing dialog 3, hiding the refresh action,
 * filling the audio object's trackInfo fields and showing dialog 2. Title and description always
 * come from the item. Artist, album and year come from the info, or become empty strings when it
 * is null, and the shoutcast field is always cleared.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219967$17 implements TrackInfoListener {

	final AudioItem item;
	final com.valneren.audiobible.holybible.hyby.Audio219967 audio;
	
    Audio219967$17(com.valneren.audiobible.holybible.hyby.Audio219967 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
	    audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
	    if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
	    }
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
    	audio.updateTrackList();
    	audio.showingTrackInfo = true;
    	audio.hideRefreshAction();
    	audio.showDialog(2);
	}
}
