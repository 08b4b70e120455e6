package com.valneren.audiobible.holybible.hyby;

final class Audio219980$18 implements Runnable {
  final Audio219980 this$0;

  /**
   * Same result as a null track info: title and path come from the item and the other fields are
   * blank.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio219980.clearViews(this$0);
    Audio219980.hideNotification(this$0);
    this$0.infoTitle = this.item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoDetails = "";
    this$0.infoPath = this.item.path;
    Audio219980.initLoadedPassage(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
  }
  Audio219980$18(Audio219980 this$0, AudioItem item) {
    super();
    this.this$0 = this$0;
    this.item = item;
  }
  final AudioItem item;
}
