package com.valneren.audiobible.holybible.hyby;

final class Audio219980$18 implements Runnable {
  final Audio219980 this$0;

  /**
   * Same result as a null track info: title and description come from the item and the other fields are
   * blank.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.hideRefreshItem();
    this$0.hideRefreshItem();
    this$0.trackInfoTitle = this.item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.item.description;
    this$0.refreshList();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
  Audio219980$18(Audio219980 this$0, AudioItem item) {
    super();
    this.this$0 = this$0;
    this.item = item;
  }
  final AudioItem item;
}
