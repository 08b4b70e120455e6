package com.valneren.audiobible.holybible.hyby;

/**
 * Fallback used without track info. The fields are set as for a null trackInfo, but playback state
 * is reset before they are set.
 */
final class Audio219995$18 implements Runnable
{
  final Audio219995 audio;
  final AudioItem item; 
  
  Audio219995$18( Audio219995 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio. removeDialog(3);
    Audio219995.stopPlayback( audio);
    Audio219995.resetPlaybackState( this.audio);
    audio.trackUrl = item.url;
    audio.trackTitle = "";
    audio.trackTitleExtended = "";
    audio.trackMetaInfo = "";
    audio.trackIncomingDate = "";

    audio.trackText = item.text;
    Audio219995.refreshTrackDisplay( this.audio);
    audio. trackInfoSet = true;
        
    audio. showDialog(2);
  }
}
