/*
 * Relays one item's metadata fetch to owner.showTrackInfo, passing the fetched metadata on success
 * and TrackMetadata.empty() on any error, so the display updates either way.
 */
package com.valneren.audiobible.holybible.hyby;

final class AudioItemDownloadListener implements MetadataFetchTask.AudioListener {

	final Audio219943 owner;
	final AudioItem item;

	AudioItemDownloadListener(Audio219943 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String result, int statusCode) {
		// only these two error codes keep the result text
		switch (statusCode) {
			case -3:
			case -1:
				{
					this.owner.lastBadHtml = result;
				}
				break;
				
			default:
				break;
		}
		this.owner.showTrackInfo(this.item, TrackMetadata.empty());
	}		
}
