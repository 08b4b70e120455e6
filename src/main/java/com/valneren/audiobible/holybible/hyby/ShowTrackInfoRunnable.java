package com.valneren.audiobible.holybible.hyby;

/**
 * Shows dialog 2 with only the item's title and description. All other track info fields are
 * cleared.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio219891 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio219891 parent, AudioItem item)
	{
		this.owner = parent;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.showButtons();
		owner.refreshOptionsMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoTitleView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
