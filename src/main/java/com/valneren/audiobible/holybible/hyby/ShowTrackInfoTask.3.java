package com.valneren.audiobible.holybible.hyby;

/**
 * Fallback that shows only the title and path, with the metadata blank. The pending request is
 * cancelled first so it cannot overwrite these fields afterwards.
 */
final class ShowTrackInfoTask implements Runnable
{
    final Audio221643 audio;
    final AudioItem item;
    
    ShowTrackInfoTask(final Audio221643 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoRequest();
        this.audio.releaseTrackInfoReader();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
