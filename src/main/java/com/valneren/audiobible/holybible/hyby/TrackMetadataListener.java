package com.valneren.audiobible.holybible.hyby;

/**
 * Receives the metadata of a track, or an error while getting it.
 */
final class TrackMetadataListener implements TrackMetadataRequest.AudioListener
{
	final Audio219891 owner;
	final AudioItem item;
	
	TrackMetadataListener(Audio219891 parent, AudioItem item)
	{
		this.owner = parent;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata data)
	{
		owner.showTrackInfo(item, data);
	}

	@Override
	public final void onError(final String message, final int code)
	{
		// Only codes -3 and -1 keep the message, as lastBadHtml. Other codes are ignored.
		switch (code)
		{
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
