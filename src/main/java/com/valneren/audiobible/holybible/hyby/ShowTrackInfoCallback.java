/*
 * Passes the result of one item's metadata fetch back to the owner. Success shows the metadata.
 * Any error shows empty metadata, and statuses -1 and -3 also keep the returned HTML in
 * owner.lastBadHtml.
 */
package com.valneren.audiobible.holybible.hyby;

final class ShowTrackInfoCallback implements MetadataFetchTask.AudioListener {
	
	final Audio219950 owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(final Audio219950 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String html, final int httpStatus) {
		switch (httpStatus) {
			case -1:
			case -3:
				owner.lastBadHtml = html;
				
				break;
		}
		owner.showTrackInfo(item, TrackMetadata.empty());
	}
	
}
