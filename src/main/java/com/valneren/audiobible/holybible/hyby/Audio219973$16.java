/*
 * Listener bound to one audio item, so that both fetched metadata and a fetch failure end in
 * showTrackInfo for that item. On failure it passes empty metadata.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219973$16 implements MetadataFetchTask.AudioListener
{
	final Audio219973 audio;
	final AudioItem item;

	Audio219973$16(Audio219973 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);			
	}

	/**
	 * Remembers the message of error codes -3 and -1.
	 */
	@Override
	public final void onError(String errMsg, int errorCode) 
	{
		// Any other code leaves lastErrorHtml as it was, but every code still shows the item.
		switch (errorCode)
		{	
			case -3:
			case -1:
				audio.lastErrorHtml = errMsg;
			
				break;
		}
		audio.showTrackInfo(item, TrackMetadata.empty());
	}
}
