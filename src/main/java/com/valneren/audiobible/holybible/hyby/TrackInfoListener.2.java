package com.valneren.audiobible.holybible.hyby;

/**
 * Fills the track info from the item and, when one was fetched, artist, album and year, then shows
 * dialog 2.
 */
final class TrackInfoListener implements OnTrackInfoListener {

    private final AudioItem item;
    private final Audio221689 owner;

    TrackInfoListener(Audio221689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo editor) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;

        // A null result leaves those three fields as empty strings rather than null.
        if (editor != null) {
            owner.trackInfoArtist = editor.artist;
            owner.trackInfoAlbum = editor.album;
            owner.trackInfoYear = editor.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
