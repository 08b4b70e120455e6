/*
 * Fills the activity's track-info fields for one item from a TrackInfo result. It then refreshes
 * the list and shows dialog 2, after removing dialog 3.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221688$17 implements TrackInfoListener
{
	final Audio221688  activity;
	final AudioItem   item;
	
	Audio221688$17(Audio221688 activity_, AudioItem item_)
	  { activity = activity_;
	    item     = item_;
	  }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	  { activity.removeDialog(3);
	    activity.hideRefreshItem();
	    activity.trackInfoTitle = item.title;
	    // A null result blanks artist, album and year, while the title and description still come
	    // from the item.
	    if (trackInfo != null)
	    { activity.trackInfoArtist = trackInfo.artist;
		  activity.trackInfoAlbum = trackInfo.album;
		  activity.trackInfoYear = trackInfo.year;
		}
		else
		{ activity.trackInfoArtist = "";
		  activity.trackInfoAlbum = "";
		  activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.hideRefreshItem();
		activity.showDialog(2);
	  }
}
