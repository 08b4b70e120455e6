/*
 * Receives track info for one audio item and copies its artist, album and year, together with the
 * item's title and description, into the owner's track-info fields. It then closes dialog 3,
 * refreshes the list and shows dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class TrackInfoLoadedListener implements TrackInfoListener 
{
	final Audio221662 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio221662 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.stopRefreshProgress();

		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from an earlier item are not shown
		// for this one.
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
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.stopRefreshProgress();
		owner.showDialog(2);
	}
}
