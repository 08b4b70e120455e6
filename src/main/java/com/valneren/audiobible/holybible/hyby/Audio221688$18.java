/*
 * Shows the track-info dialog for an item with only its title and description. Artist, album, year
 * and shoutcast are blanked, and dialog 3 is removed first.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221688$18 implements Runnable
{
	final Audio221688  activity;
	final AudioItem   item;
	
	Audio221688$18(Audio221688 activity_, AudioItem item_)
	  { activity = activity_;
	    item     = item_;
	  }
	@Override
	public final void run()
	  { activity.removeDialog(3);
		  activity.hideRefreshItem();
		  activity.hideRefreshItem();
		  activity.trackInfoTitle = item.title;
		  activity.trackInfoArtist = "";
		  activity.trackInfoAlbum = "";
		  activity.trackInfoYear = "";
		  activity.trackInfoShoutcast = "";
		  activity.trackInfoDescription = item.description;
		  activity.refreshList();
		  activity.showingTrackInfo = true;
		  activity.showDialog(2);
	  }
}
