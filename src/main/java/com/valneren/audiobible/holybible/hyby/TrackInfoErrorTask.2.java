package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable
{
   // Need this object to remove the dialog and to show the toast.
   final Audio221646 owner;

   TrackInfoErrorTask(Audio221646 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);

      Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
