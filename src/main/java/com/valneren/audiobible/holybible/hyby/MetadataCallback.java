/*
 * Receives the result of a metadata fetch for one audio item and passes it to the owner's
 * showTrackInfo. On error it shows empty metadata instead, first storing the bad HTML on the owner
 * when the error type is -3 or -1.
 */
package com.valneren.audiobible.holybible.hyby;

final class MetadataCallback implements MetadataFetchTask.AudioListener
{
	final Audio221662 owner;
	final AudioItem item;
	
	MetadataCallback(Audio221662 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String badHtml, int errorType)
	{
		switch (errorType)
		{
		case -3:
		case -1:

			owner.lastBadHtml = badHtml;
			break;
		}
		owner.showTrackInfo(item, TrackMetadata.empty());
	}
}
