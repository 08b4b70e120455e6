package com.valneren.audiobible.holybible.hyby;

final class ShowTrackInfoTask implements Runnable {
    final Audio221691 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio221691 audio221691, AudioItem audioitem) {
        owner = audio221691;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoCallback, this prepares the dialog before the fields are filled and
        // always leaves artist, album and year blank.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Only the item's title and description are shown.
        owner.showDialog(2);
    }
}
