/*
 * Fills the activity's track-info fields for one item, refreshes the list and shows the info
 * dialog. The item supplies title and description; the TrackInfo supplies artist, album and year.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219898$17 implements TrackInfoListener {
    final Audio219898 audio;
    final AudioItem item;

    Audio219898$17(Audio219898 audio, AudioItem recording) {
        super();
        this.audio = audio;
        item = recording;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
    	audio.stopRefreshAnimation();
    	audio.trackInfoTitle = item.title;
    	// A null info gives empty strings, not nulls, for artist, album and year.
    	if (info != null) 
    	{
    		audio.trackInfoArtist = info.artist;
    		audio.trackInfoAlbum = info.album;
    		audio.trackInfoYear = info.year;
    	} 
    	else 
    	{
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	// Always cleared here, whatever info holds.
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.refreshList();
    	audio.showingTrackInfo = true;
    	// Called after the fields are set, unlike the fallback path, which calls it before setting
    	// them.
    	audio.stopRefreshAnimation();
    	audio.showDialog(2);
    }
}
