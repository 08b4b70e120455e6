/*
 * When run, closes dialog 3 and stops the refresh animation unless
 * Audio221689_PlaylistManager.isExpanding reports true. It then fills the owner's track-info
 * fields from the item, with artist, album, year and shoutcast left blank. Finally it saves and
 * refreshes the list and shows dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class PlaybackStartRunnable implements Runnable {

    private final AudioItem item;
    private final Audio221689 owner;

    PlaybackStartRunnable(Audio221689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        if (!Audio221689_PlaylistManager.isExpanding(owner))
            owner.stopRefreshAnimation();
        if (!Audio221689_PlaylistManager.isExpanding(owner))
            owner.stopRefreshAnimation();

        // setting up the track info panel
        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.saveListState();
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
