package com.valneren.audiobible.holybible.hyby;

final class Audio219980$17 implements TrackInfoListener {
  final Audio219980 this$0;

  /**
   * Fills the info fields from the result, using blanks when info is null, then swaps dialog 3 for
   * dialog 2.
   */
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this$0.removeDialog(3);
    Audio219980.clearViews(this$0);
    this$0.infoTitle = this.item.title;
    if (info != null) {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoYear = info.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoDetails = "";
    this$0.infoPath = this.item.path;
    Audio219980.initLoadedPassage(this$0);
    // Set before dialog 2 is shown.
    this$0.trackInfoLoaded = true;
    Audio219980.hideNotification(this$0);
    this$0.showDialog(2);
  }
  Audio219980$17(Audio219980 this$0, AudioItem item) {
    super();
    this.this$0 = this$0;
    this.item = item;
  }
  final AudioItem item;
}
