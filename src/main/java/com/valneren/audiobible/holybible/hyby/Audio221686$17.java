/*
 * Handles a track-info result for one item by closing dialog 3, copying the item's title and
 * description and the artist, album and year into Audio221686's track-info fields, and then
 * showing dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

// Referenced classes of package com.valneren.audiobible.holybible.hyby:
//            Audio221686, TrackInfo, AudioItem

final class Audio221686$17
    implements TrackInfoListener
{
  Audio221686$17( Audio221686 audio221686, AudioItem item ) {
    this.outer = audio221686;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo )
  {
    this.outer.removeDialog( 3 );
    // Refreshing is stopped before the fields change and started again only after the adapter has
    // been rebuilt.
    this.outer.stopRefreshing();
    this.outer.trackInfoTitle = this.item.title;
    // A null result gives empty strings rather than leaving values from an earlier track.
    if ( trackInfo != null ) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The track list is set up again before dialog 2 is shown.
    this.outer.setupAdapter();
    this.outer.showingTrackInfo = true;
    this.outer.startRefreshing();
    this.outer.showDialog( 2 );
  }

  final Audio221686 outer;
  final AudioItem item;
}
