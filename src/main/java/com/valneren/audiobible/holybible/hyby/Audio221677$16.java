/*
 * Receives metadata results for one AudioItem and passes them to the owner's showTrackInfo; on any
 * error it shows the item with empty metadata.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221677$16 implements MetadataFetchTask.AudioListener {
  final Audio221677 owner;
  final AudioItem item;

  Audio221677$16(final Audio221677 audio221677, final AudioItem item) {
    this.owner = audio221677;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    owner.showTrackInfo(this.item, trackMetadata);
  }

  @Override
  public final void onError(String message, int what) {
    // Codes -3 and -1 also store the error message in the owner's lastBadHtml.
    switch(what) {
      case -3:
      case -1:
      {
        owner.lastBadHtml = message;
        break;
      }
      default:
        break;
    }
    owner.showTrackInfo(this.item, TrackMetadata.empty());
  }
}
