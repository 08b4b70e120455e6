/*
 * Runnable bound to one AudioItem that fills the owning Audio219809's track-info fields from the
 * item alone, blanking artist, album, year and shoutcast, then refreshes the list and shows dialog
 * 2 in place of dialog 3.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219809$18 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /*synthetic*/ Audio219809 this$0;

    Audio219809$18(final Audio219809 audio219562_TrackerListTask, final AudioItem item) {
        this.this$0 = audio219562_TrackerListTask;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshMenu();
        this.this$0.hideRefreshMenu();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshTrackList();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
