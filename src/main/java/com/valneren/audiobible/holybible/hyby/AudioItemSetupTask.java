package com.valneren.audiobible.holybible.hyby;

/**
 * Shows dialog 2 without fetched track info. Only title and description come from the item, and
 * every other field is left empty.
 */
final class AudioItemSetupTask implements Runnable
{
   // Need this object to display the track information dialog.
   final Audio221646 owner;

   final AudioItem audio;

   AudioItemSetupTask(Audio221646 owner, AudioItem audio)
   {
      this.owner = owner;
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);

      if (!Audio221646_PlaylistManager.isExpanding(owner))
         owner.hideRefreshSpinner();
      if (!Audio221646_PlaylistManager.isExpanding(owner))
         owner.hideRefreshSpinner();

      owner.trackInfoTitle = audio.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";

      // Description comes from the audio item, not from the track information.
      owner.trackInfoDescription = audio.description;

      owner.savePosition();
      owner.updateAdapter();

      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
