/*
 * Closes dialog 3 and opens dialog 2 showing only the item's own title and description, with every
 * other track-info field cleared.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219973$18 implements Runnable
{
	final Audio219973 audio;
	final AudioItem item;

	Audio219973$18(Audio219973 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	
	@Override
	public final void run()
	{
		audio.removeDialog(3);

		audio.stopRefreshSpinner();
	
		audio.stopRefreshSpinner();
		
		//Only the item's own title and description are known.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
				
		// Unlike the TrackInfo listener, this leaves the refresh spinner stopped when the dialog
		// opens.
		audio.setupList();
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);		
	}
}
