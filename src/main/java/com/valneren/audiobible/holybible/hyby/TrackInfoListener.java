package com.valneren.audiobible.holybible.hyby;

/**
 * Fills the activity's track fields from the fetched info. It then replaces dialog 3 with dialog
 * 2.
 */
final class TrackInfoListener implements OnTrackInfoListener {
 	final Audio221684 activity;
	final AudioItem item;
		
	TrackInfoListener(final Audio221684 pact, final AudioItem aitem) {
		this.activity = pact;
		this.item = aitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio221684.access$5100(this.activity);
		this.activity.trackTitle = this.item.title;
		// Null info clears artist, album and genre so values from an earlier track are not shown.
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackGenre = trackInfo.genre;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackNotes = "";
		this.activity.trackDescription = this.item.description;
		Audio221684.access$4900(this.activity);
		this.activity.trackInfoLoaded = true;
		Audio221684.access$5300(this.activity);
		this.activity.showDialog(2);
	}		
}
