package com.valneren.audiobible.holybible.hyby;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared so no earlier track's values remain.
 */
final class TrackInfoRunnable implements Runnable {
    
    private final Audio221645 audio;
    private final AudioItem item;
    
    TrackInfoRunnable(Audio221645 audioService, AudioItem item) {
        this.audio = audioService;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelProgressTimer();
        audio.clearError();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoUrl();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
