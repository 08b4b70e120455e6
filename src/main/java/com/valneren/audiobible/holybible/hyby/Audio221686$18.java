/*
 * Shows dialog 2 for one item with only its title and description, after closing dialog 3 and
 * clearing the artist, album, year and shoutcast fields.
 */
package com.valneren.audiobible.holybible.hyby;

// Referenced classes of package com.valneren.audiobible.holybible.hyby:
//            Audio221686, AudioItem

final class Audio221686$18
    implements Runnable
{
  Audio221686$18( Audio221686 audio221686, AudioItem item ) {
    this.outer = audio221686;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog( 3 );
    this.outer.stopRefreshing();
    // Unlike the track-info listener, this restarts refreshing before the fields are set.
    this.outer.startRefreshing();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.setupAdapter();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog( 2 );
  }

  final Audio221686 outer;
  final AudioItem item;
}
