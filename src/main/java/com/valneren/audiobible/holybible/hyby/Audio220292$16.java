/*
 * Listener for fetching one item's metadata: success shows the fetched metadata for that item, and
 * an error shows empty metadata and may also keep the error text.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio220292$16
  implements MetadataFetchTask.AudioListener
{
  final Audio220292 audio;
  final AudioItem item;

  Audio220292$16(Audio220292 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    this.audio.showTrackInfo(this.item, TrackMetadata.empty());
    // Only codes -3 and -1 fall through to the assignment below; any other code returns first,
    // leaving lastErrorHtml unchanged.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastErrorHtml = paramString;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.audio.showTrackInfo(this.item, paramTrackMetadata);
  }
}
