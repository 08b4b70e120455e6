/*
 * Shows track info built only from the item itself: the title and description are kept, the other
 * fields are blanked, and the same refresh and dialog 2 as the TrackInfoListener path follow.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219945$18 implements Runnable {
    final Audio219945 this$0;
    final com.valneren.audiobible.holybible.hyby.AudioItem val$item;

    Audio219945$18(final Audio219945 this$0, final com.valneren.audiobible.holybible.hyby.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
