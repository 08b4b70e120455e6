package com.valneren.audiobible.holybible.hyby;

final class TrackInfoLoadListener implements TrackInfoListener {
	
	final Audio219943 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio219943 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and opens dialog 2. A null track leaves artist, album and year empty, while
	 * title and description still come from the item.
	 */
	@Override
	public final void onLoaded(TrackInfo track) {
		
		this.owner.removeDialog(3);
		Audio219943.clearPendingState(this.owner);
				
		this.owner.trackInfoTitle = item.title;
		if (track != null) {
			this.owner.trackInfoArtist = track.artist;
			this.owner.trackInfoAlbum = track.album;
			this.owner.trackInfoYear = track.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		Audio219943.updateTrackInfoViews(this.owner);
		
		this.owner.showingTrackInfo = true;
		Audio219943.hidePendingDialog(this.owner);
		this.owner.showDialog(2);
	}
}
