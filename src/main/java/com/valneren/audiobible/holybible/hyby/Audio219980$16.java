/*
 * Receives the result of a metadata fetch for one item and shows track info for it through the
 * owning Audio219980, using empty metadata when the fetch fails.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219980$16 implements MetadataFetchTask.AudioListener {
  final Audio219980 this$0;
  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    this$0.showTrackInfo(item, metadata);
  }
  @Override
  public final void onError(String error, int errorType) {
    // Error types -3 and -1 also keep the error text in lastBad7Html; every error type still shows
    // the item with empty metadata.
    switch(errorType) {
    case -3:
    case -1:
      this$0.lastBad7Html = error;
      break;
    default:
      break;
    }
    this$0.showTrackInfo(item, TrackMetadata.empty());
  }
  Audio219980$16(Audio219980 this$0, AudioItem item) {
    super();
    this.this$0 = this$0;
    this.item = item;    
  }
  final AudioItem item;
}
