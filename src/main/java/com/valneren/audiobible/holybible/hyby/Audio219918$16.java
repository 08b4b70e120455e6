/*
 * Receives the metadata result for one AudioItem and always calls the outer showTrackInfo. It
 * passes the metadata on success and TrackMetadata.empty() on any error.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219918$16 implements MetadataFetchTask.AudioListener
{
  final Audio219918 outer;
  final AudioItem item;

  Audio219918$16(Audio219918 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // For error codes -3 and -1, the returned HTML is kept in outer.lastBadHtml. For any other
    // code it is dropped.
    switch (errorCode)
    {
    case -3:
    case -1:
      this.outer.lastBadHtml = html;
      break;
    default:
      break;
    }
    this.outer.showTrackInfo(this.item, TrackMetadata.empty());
  }
}
