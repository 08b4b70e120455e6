package com.valneren.audiobible.holybible.hyby;

final class TrackInfoHandler implements TrackInfoListener
{
    final Audio221643 audio;
    final AudioItem item;
    
    TrackInfoHandler(final Audio221643 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Fills every field before the dialog is shown. A null result blanks artist, album and year so
     * they are not left over from an earlier track.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoRequest();
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        // The reader is released only after its data has been copied.
        this.audio.releaseTrackInfoReader();
        this.audio.showDialog(2);
    }
}
