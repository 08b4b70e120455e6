/*
 * Listener bound to one AudioItem that copies artist, album and year from a TrackInfo into the
 * owning Audio219809's track-info fields, refreshes the track list, sets showingTrackInfo and
 * shows dialog 2 after removing dialog 3.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219809$17 implements TrackInfoListener {
    final /* synthetic */ AudioItem item;
    final /*synthetic*/ Audio219809 this$0;

    Audio219809$17(final Audio219809 audio219562_TrackerListTask, final AudioItem item) {
        this.this$0 = audio219562_TrackerListTask;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshMenu();
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshTrackList();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideRefreshMenu();
        this.this$0.showDialog(2);
    }
}
