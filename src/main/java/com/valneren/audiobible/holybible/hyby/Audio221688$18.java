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
		  Audio221688.clearTrackInfo(activity);
		  Audio221688.refreshTrackInfoMenu(activity);
		  activity.trackInfoTitle = item.title;
		  activity.trackInfoArtist = "";
		  activity.trackInfoAlbum = "";
		  activity.trackInfoYear = "";
		  activity.trackInfoShoutcast = "";
		  activity.trackInfoDescription = item.description;
		  Audio221688.updateTrackInfoViews(activity);
		  activity.showingTrackInfo = true;
		  activity.showDialog(2);
	  }
}
