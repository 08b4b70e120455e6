/*
 * Track-info callback for one item: it closes dialog 3, fills the track info fields of the owning
 * Audio219980, refreshes its list and opens dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219980$17 implements TrackInfoListener {
  final Audio219980 this$0;

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this$0.removeDialog(3);
    this$0.hideRefreshItem();
    this$0.trackInfoTitle = this.item.title;
    // Without info, artist, album and year become empty strings, while title and description
    // always come from the item.
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.item.description;
    this$0.refreshList();
    this$0.showingTrackInfo = true;
    this$0.hideRefreshItem();
    this$0.showDialog(2);
  }
  Audio219980$17(Audio219980 this$0, AudioItem item) {
    super();
    this.this$0 = this$0;
    this.item = item;
  }
  final AudioItem item;
}
