package com.valneren.audiobible.holybible.hyby;

final class Audio221688$16 implements MetadataFetchTask.AudioListener
{
	final Audio221688  activity;
	final AudioItem   item;
	
	Audio221688$16(Audio221688 activity_, AudioItem item_)
	  { activity = activity_;
	    item     = item_;
	  }
	@Override
	public final void onMetadataFetched(TrackMetadata metadata)
	  { Audio221688.showTrackInfo(activity, item, metadata);
	  }
	@Override
	public final void onFetchError(String lastHtml_, int fetchErrorCode_)
	  { switch (fetchErrorCode_)
	    { case -3:
	      case -1:
		    activity.lastHtml = lastHtml_;
	    }
	  }
}
