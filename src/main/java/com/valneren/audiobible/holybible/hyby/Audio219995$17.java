package com.valneren.audiobible.holybible.hyby;

/**
 * Replaces the displayed track state with the fetched info, then shows dialog 2.
 */
final class Audio219995$17 implements TrackInfoListener
{
  final Audio219995 audio;
  final AudioItem item; 
  
  Audio219995$17( Audio219995 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio219995.stopPlayback( audio);
    audio.trackUrl = item.url;
    // A null trackInfo sets the title fields to empty strings, so values from the previous track
    // are not carried over.
    if (null != trackInfo)
    {
      audio.trackTitle = trackInfo.title;
      audio.trackTitleExtended = trackInfo.extendedTitle;
      audio.trackMetaInfo = trackInfo.metaInfo;
    }
    else
    {
      audio.trackTitle = "";
      audio.trackTitleExtended = "";
      audio.trackMetaInfo = "";
    }
    audio.trackIncomingDate = "";

    audio.trackText = item.text;
    Audio219995.refreshTrackDisplay( audio);
    audio. trackInfoSet = true;
    // Playback state is reset after the fields are set and the display refreshed.
    Audio219995.resetPlaybackState( audio);
    audio. showDialog(2);
  }
}
