package com.valneren.audiobible.holybible.hyby;

// Shows the track info for the item once its metadata arrives; remembers the URL on some errors.
final class Audio221693$16 implements MetadataFetchTask.AudioListener {

    @Override
    public void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String url, int result) {
        // Only results -3 and -1 record the URL in lastBadHtml. Every other result code is
        // ignored.
        switch (result) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
        audio.showTrackInfo(item, TrackMetadata.empty());
    }


    final Audio221693 audio;
    final AudioItem item;

    Audio221693$16(Audio221693 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }
}
