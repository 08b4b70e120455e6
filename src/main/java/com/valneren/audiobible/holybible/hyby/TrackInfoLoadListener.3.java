package com.valneren.audiobible.holybible.hyby;

// Handles the result of attempting to load the track information for an audio track.
final class TrackInfoLoadListener implements TrackInfoListener {
    private final Audio221653 owner;
    private final AudioItem item;

    TrackInfoLoadListener(Audio221653 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null info still opens the dialog, with artist, album and year blank. Dialog 3 closes and
     * dialog 2 opens.
     */
    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        // The pending request is cancelled only after the fields are copied.
        owner.cancelTrackInfoRequest();
        owner.showDialog(2);
    }
}
