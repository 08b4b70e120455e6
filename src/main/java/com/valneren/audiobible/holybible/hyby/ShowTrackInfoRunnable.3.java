package com.valneren.audiobible.holybible.hyby;

// Shows the track information dialog with the item's basic info only, without metadata.
final class ShowTrackInfoRunnable implements Runnable {
    private final Audio221653 owner;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio221653 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Cancels the timeout and the request first so a late result cannot reopen the dialog; fields
     * are blanked so values from a previous track do not carry over.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
