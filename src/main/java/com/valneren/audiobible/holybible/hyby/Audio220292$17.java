/*
 * Callback that receives looked-up track info for one item, copies it and the item's title and
 * description into the activity's track-info fields, rebuilds the list and swaps dialog 3 for
 * dialog 2.
 */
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
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so values from an
    // earlier item are not shown.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths, whatever the result.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.setupList();
    this.audio.showingTrackInfo = true;
    this.audio.stopRefreshSpinner();
    this.audio.showDialog(2);
  }
}
