/*
 * Listener bound to one AudioItem that passes fetched metadata to showTrackInfo on the Audio219953
 * instance.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219953$16 implements MetadataFetchTask.AudioListener {
	final AudioItem item;
	final Audio219953 audio;

	Audio219953$16(Audio219953 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackinfo2) {
		audio.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -1 and -3 keep the message in lastBadHtml. Any error code then falls back to empty
		// metadata so the track info is still shown.
		switch (i) {
		case -1:
			audio.lastBadHtml = s;
			break;
		case -3: 
			audio.lastBadHtml = s;
			break;
		default:
			break;
		}
		audio.showTrackInfo(item, TrackMetadata.empty());
	}
}
