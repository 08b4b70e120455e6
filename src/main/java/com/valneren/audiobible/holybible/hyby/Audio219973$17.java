/*
 * Fills the activity's track-info fields from a TrackInfo result, or with empty strings when info
 * is null. It then rebuilds the list and replaces dialog 3 with dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219973$17 implements TrackInfoListener
{
	final Audio219973 audio;
	final AudioItem item;

	Audio219973$17(Audio219973 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		audio.removeDialog(3);
		
		audio.stopRefreshSpinner();
		
		audio.trackInfoTitle = item.title;
		
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			//No track info available.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The shoutcast field is always cleared, whatever info holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.setupList();
		
		audio.showingTrackInfo = true;
		
		// The spinner is stopped on entry and started again just before dialog 2 opens.
		audio.startRefreshSpinner();
		
		audio.showDialog(2);						
	}
}
