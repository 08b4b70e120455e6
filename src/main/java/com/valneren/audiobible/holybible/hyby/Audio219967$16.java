/*
 * Receives the outcome of a metadata fetch for one audio item and always passes something to
 * audio.showTrackInfo: the fetched metadata on success, or TrackMetadata.empty() on error.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219967$16 implements MetadataFetchTask.AudioListener {
	
	final AudioItem item;
	final com.valneren.audiobible.holybible.hyby.Audio219967 audio;
	
    Audio219967$16(com.valneren.audiobible.holybible.hyby.Audio219967 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
    	audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code goes
        // straight to the empty display.
        switch (errorCode) {
            case -3:
            case -1: {
                audio.lastBadHtml = html;
                break;
            }
        }
        audio.showTrackInfo(item, TrackMetadata.empty());
    }

}
