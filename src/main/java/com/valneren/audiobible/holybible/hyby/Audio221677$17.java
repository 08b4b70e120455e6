/*
 * Handles a TrackInfo result for one item: it removes dialog 3 and stops the refresh animation. It
 * then fills the owner's track-info fields and shows dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio221677$17 implements TrackInfoListener {
  final Audio221677 owner;
  final AudioItem item;

  Audio221677$17(final Audio221677 audio221677, final AudioItem item) {
    this.owner = audio221677;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(3);
      owner.stopRefreshAnimation();
      owner.trackInfoTitle = item.title;
      // When info is null, artist, album and year are blanked; title and description always come
      // from the item.
      if(info != null) {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
      }
      else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshList();
      owner.showingTrackInfo = true;
      owner.stopRefreshAnimation();
      // The list is refreshed before dialog 2 opens.
      owner.showDialog(2);
  }
}
