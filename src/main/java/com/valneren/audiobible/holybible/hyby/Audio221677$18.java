/*
 * Shows dialog 2 for one item with only its title and description, after removing dialog 3 and
 * blanking artist, album, year and shoutcast.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221677$18 implements Runnable {
  final Audio221677 owner;
  final AudioItem item;

  Audio221677$18(final Audio221677 audio221677, final AudioItem item) {
    this.owner = audio221677;
    this.item = item;
  }

  @Override
  public final void run() {
      owner.removeDialog(3);
      owner.stopRefreshAnimation();
      owner.stopRefreshAnimation();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshList();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
  }
}
