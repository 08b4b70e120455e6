package com.valneren.audiobible.holybible.hyby;

/**
 * Fills the owner's track info fields from the result and shows dialog 2.
 */
final class TrackInfoHandler implements TrackInfoListener
{
	final Audio219891 owner;
	final AudioItem item;
	
	TrackInfoHandler(Audio219891 parent, AudioItem item)
	{
		this.owner = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.showButtons();
		owner.trackInfoTitle = item.title;
		// With no info, artist, album and year are cleared so values from an earlier track are not
		// shown.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoTitleView();
		owner.showingTrackInfo = true;
		owner.refreshOptionsMenu();
		// Show result.
		owner.showDialog(2);
	}
}
