package com.valneren.audiobible.holybible.hyby;

final class Audio220292$17
  implements TrackInfoListener
{
  final Audio220292 audio;
  final AudioItem item;

  Audio220292$17(Audio220292 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    this.audio.removeDialog(3);
    this.audio.stopShoutcast();
    this.audio.title = this.item.title;
    // With no track info, the fields are cleared so values from an earlier track aren't shown.
    if (paramTrackInfo != null)
    {
      this.audio.artist = paramTrackInfo.artist;
      this.audio.album = paramTrackInfo.album;
      this.audio.year = paramTrackInfo.year;
    }
    else
    {
      this.audio.artist = "";
      this.audio.album = "";
      this.audio.year = "";
    }
    // Cleared so no earlier stream text appears with this track.
    this.audio.shoutcast = "";
    this.audio.description = this.item.description;
    this.audio.loadWebview();
    this.audio.showingTrackInfo = true;
    this.audio.updateVolumeControlStream();
    this.audio.showDialog(2);
  }
}
