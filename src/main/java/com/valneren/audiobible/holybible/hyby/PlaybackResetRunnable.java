/*
 * Resets the owner's track display for one item. It removes dialog 3 and hides the refresh
 * indicator unless expansion is running. It copies the item's title and description, blanks the
 * other fields, saves the position, rebuilds the adapter, then shows dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class PlaybackResetRunnable implements Runnable {
	
	final Audio219943 owner;
	final AudioItem item;

	PlaybackResetRunnable(Audio219943 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
    		
		this.owner.removeDialog(3);
		if (!Audio219943_PlaylistManager.isExpanding(this.owner))
			this.owner.hideRefresh();
		if (!Audio219943_PlaylistManager.isExpanding(this.owner))
			this.owner.hideRefresh();
				
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;

		this.owner.savePosition();
		this.owner.setupAdapter();
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
