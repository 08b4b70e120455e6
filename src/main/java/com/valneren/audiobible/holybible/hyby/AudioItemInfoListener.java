/*
 * Fills the owner's track-information fields from the audio item and the fetched TrackInfo, using
 * blanks when the TrackInfo is null. It then saves the position, refreshes the adapter and shows
 * the information dialog.
 */
package com.valneren.audiobible.holybible.hyby;

final class AudioItemInfoListener implements TrackInfoListener
{
   // Need this object to display the track information dialog.
   final Audio221646 owner;

   final AudioItem audio;

   AudioItemInfoListener(Audio221646 owner, AudioItem audio)
   {
      this.owner = owner;
      this.audio = audio;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);

      // The spinner stays up while Audio221646_PlaylistManager reports EXPANDING.
      if (!Audio221646_PlaylistManager.isExpanding(owner))
         owner.hideRefreshSpinner();

      owner.trackInfoTitle = audio.title;
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         // A null TrackInfo clears artist, album and year, so no values remain from an earlier
         // track.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // This listener never fills the Shoutcast field, so it is always blank.
      owner.trackInfoShoutcast = "";

      // Description comes from the audio item, not from the track information.
      owner.trackInfoDescription = audio.description;

      owner.savePosition();
      owner.updateAdapter();

      owner.showingTrackInfo = true;
      if (!Audio221646_PlaylistManager.isExpanding(owner))
         owner.hideRefreshSpinner();
      owner.showDialog(2);
   }
}
