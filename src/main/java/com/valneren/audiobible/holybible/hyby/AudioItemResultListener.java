package com.valneren.audiobible.holybible.hyby;

// Shows the track information on success and keeps the error HTML for some error codes.
final class AudioItemResultListener implements MetadataFetchTask.AudioListener
{
   // Need this object to set optional error HTML and to display the
   // track information dialog.
   final Audio221646 owner;

   final AudioItem audio;

   AudioItemResultListener(Audio221646 owner, AudioItem audio)
   {
      this.owner = owner;
      this.audio = audio;
   }

   @Override
   public final void onMetadata(TrackMetadata result)
   {
      owner.showTrackInfo(audio, result);
   }

   @Override
   public final void onError(String errorHtml, int errorCode)
   {
      switch (errorCode)
      {
      // Only codes -3 and -1 keep the error HTML on the owner. Every other code is ignored.
      case -3:
      case -1:
      {
         owner.lastErrorHtml = errorHtml;
         break;
      }

      default:
         break;
      }
      owner.showTrackInfo(audio, TrackMetadata.empty());
   }
}
