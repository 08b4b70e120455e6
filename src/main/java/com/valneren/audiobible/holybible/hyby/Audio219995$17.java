/*
 * Fills Audio219995's track-info fields from a TrackInfo result plus the item's title and
 * description, refreshes the adapter, removes dialog 3 and shows dialog 2. A null TrackInfo leaves
 * artist, album and year as empty strings, and the shoutcast field is always cleared.
 */
package com.valneren.audiobible.holybible.hyby;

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
    audio.hideRefreshAction();
    audio.trackInfoTitle = item.title;
    if (null != trackInfo)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";

    audio.trackInfoDescription = item.description;
    audio.updateAdapter();
    audio. showingTrackInfo = true;
    audio.hideRefreshAction();
    audio. showDialog(2);
  }
}
