/*
 * When track info arrives for one item, fills the outer's trackInfo fields, refreshes the playlist
 * adapter and replaces dialog 3 with dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219918$17 implements TrackInfoListener
{
  final Audio219918 outer;
  final AudioItem item;

  Audio219918$17(Audio219918 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from a previous track are not shown.
    // Title and description always come from the item, and the shoutcast field is always blank.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshPlaylistAdapter();
    this.outer.showingTrackInfo = true;
    this.outer.stopRefreshAnimation();
    this.outer.showDialog(2);
  }
}
