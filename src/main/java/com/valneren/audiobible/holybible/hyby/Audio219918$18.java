package com.valneren.audiobible.holybible.hyby;

/**
 * Closes dialog 3, stops the refresh animation and opens dialog 2. The outer's trackInfo fields
 * are filled from the item alone, without any fetched track info.
 */
final class Audio219918$18 implements Runnable
{
  final Audio219918 outer;
  final AudioItem item;

  Audio219918$18(Audio219918 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Only the item's title and description are set; the rest are blanked.
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    this.outer.stopRefreshAnimation();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshPlaylistAdapter();
    // The flag is set before showDialog(2), in the same order as the track-info listener uses.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
