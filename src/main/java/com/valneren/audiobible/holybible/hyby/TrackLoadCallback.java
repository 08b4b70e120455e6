/*
 * Passes a metadata fetch result for one item to the activity's track-info display. On success it
 * passes the metadata; after an error it passes empty metadata, and only for codes -3 and -1 does
 * it keep the error message as lastBadHtml.
 */
package com.valneren.audiobible.holybible.hyby;

final class TrackLoadCallback implements MetadataFetchTask.AudioListener {
 	final Audio221684 activity;
	final AudioItem item;
		
	TrackLoadCallback(final Audio221684 pact, final AudioItem aitem) {
		this.activity = pact;
		this.item = aitem;
	}

	@Override
	public final void onMetadata(final TrackMetadata meta)
	{
		this.activity.showTrackInfo(this.item, meta);
	}

	@Override
	public final void onError(final String errString, final int errCode) {		
		// only these error codes keep the message
		switch (errCode) {
			case -3:
			case -1:
				this.activity.lastBadHtml = errString;
				break;
			default:
				;
		}
		this.activity.showTrackInfo(this.item, TrackMetadata.empty());
	}
}
