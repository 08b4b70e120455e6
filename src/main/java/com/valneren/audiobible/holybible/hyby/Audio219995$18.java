/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast cleared, which matches the TrackInfo listener when it gets a null
 * result.
 */
package com.valneren.audiobible.holybible.hyby;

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
    audio.hideRefreshAction();
    this.audio.hideRefreshAction();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";

    audio.trackInfoDescription = item.description;
    this.audio.updateAdapter();
    audio. showingTrackInfo = true;
        
    audio. showDialog(2);
  }
}
