/*
 * Closes dialog 3 and stops the progress refresh. It then fills the owner's track-info fields with
 * only the item's title and description, leaving the others blank, refreshes the list and shows
 * dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class ShowTrackInfoFallback implements Runnable 
{
	final Audio221662 owner;
	final AudioItem item;
	
	ShowTrackInfoFallback(Audio221662 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopRefreshProgress();

		owner.stopRefreshProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
