/*
 * Forwards a metadata fetch result for one audio item to the activity. Success shows the fetched
 * metadata, and failure shows empty metadata.
 */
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
	public final void onMetadata(TrackMetadata metadata)
	  { activity.showTrackInfo(item, metadata);
	  }
	@Override
	public final void onError(String lastHtml_, int fetchErrorCode_)
	  { switch (fetchErrorCode_)
	    { case -3:
	      case -1:
		    // Only error codes -3 and -1 keep the HTML on the activity; every error then shows
		    // empty metadata.
		    activity.lastBad7Html = lastHtml_;
	    }
	    activity.showTrackInfo(item, TrackMetadata.empty());
	  }
}
