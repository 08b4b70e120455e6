/*
 * Receives the metadata fetch result for one AudioItem and forwards it to
 * Audio219898.showTrackInfo. On error it passes empty metadata instead, so the display is updated
 * in both cases.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219898$16 implements MetadataFetchTask.AudioListener {
    final Audio219898 audio;
    final AudioItem item;

    Audio219898$16(Audio219898 audio, AudioItem recording) {
        super();
        this.audio = audio;
        item = recording;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorMessage, int httpResponseCode) {
        // Only codes -3 and -1 store the error message in lastTrackInfoHtml. Code -2 and every
        // other code leave it unchanged.
        switch (httpResponseCode) {
        case -3:
        case -1:
        	audio.lastTrackInfoHtml = errorMessage;
            break;

        case -2:
        default:
            break;
        }
        audio.showTrackInfo(item, TrackMetadata.empty());
    }
}
