package com.valneren.audiobible.holybible.hyby;

/**
 * Fills the track info fields from the lookup result and shows dialog 2. A null result leaves
 * artist, album and year empty.
 */
final class TrackInfoCallback implements TrackInfoListener {
    
    private final Audio221645 audio;
    private final AudioItem item;
    
    TrackInfoCallback(Audio221645 audioService, AudioItem item) {
        this.audio = audioService;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.cancelProgressTimer();
        // Title and description always come from the item, never from info.
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoUrl();
        audio.showingTrackInfo = true;
        audio.clearError();
        audio.showDialog(2);
    }
    
}
