/*
 * Copies a fetched TrackInfo, along with the item's own title and description, into the
 * Audio219952 owner's track info fields, then refreshes the list and swaps dialog 3 for dialog 2.
 */
package com.valneren.audiobible.holybible.hyby;

final class TrackInfoFetchListener implements TrackInfoListener {
    final Audio219952 owner;
    final AudioItem item;

    TrackInfoFetchListener(Audio219952 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        if (info != null) {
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
      owner.showDialog(2);
    }
  }
