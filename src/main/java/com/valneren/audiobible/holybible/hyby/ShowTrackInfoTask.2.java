package com.valneren.audiobible.holybible.hyby;

/**
 * Shows the info dialog with only the item's title and description. All other fields are blanked
 * so nothing from an earlier track remains.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio219952 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio219952 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.stopRefreshAnimation();
      owner.setTrackInfoDescriptionVisibility();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.setTrackInfoText();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }
