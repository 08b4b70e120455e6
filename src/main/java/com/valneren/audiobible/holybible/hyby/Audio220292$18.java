/*
 * Runnable that opens the track-info dialog for one item using only its title and description.
 * Every other track-info field is blanked, the same as the null-result path of the
 * TrackInfoListener callback.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio220292$18
  implements Runnable
{
  final Audio220292 audio;
  final AudioItem item;

  Audio220292$18(Audio220292 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.stopRefreshSpinner();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The list is rebuilt after the fields are set and before dialog 2 opens, so it reflects them.
    this.audio.setupList();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
