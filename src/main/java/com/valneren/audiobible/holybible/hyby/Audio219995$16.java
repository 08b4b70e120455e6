/*
 * Receives the result of a metadata fetch for one AudioItem and passes it to showTrackInfo; on
 * error it passes empty metadata instead, and for codes -1 and -3 it keeps the message in
 * lastBadHtml.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219995$16 implements MetadataFetchTask.AudioListener
{
  final Audio219995 audio;
  final AudioItem item; 
  
  Audio219995$16( Audio219995 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata( TrackMetadata metadata)
  {
    audio.showTrackInfo( item, metadata);
  }

  @Override
  public final void onError(String message, int messageID)
  {
    // only these message codes keep the message
    switch (messageID)
    {
      case -1:
      case -3:
        audio.lastBadHtml = message;
    }
    audio.showTrackInfo( item, TrackMetadata.empty());
  }
}
