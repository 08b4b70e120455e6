/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219995$19 implements Runnable
{
  final Audio219995 audio;

  Audio219995$19( Audio219995 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio. removeDialog(3);
    Toast.makeText( audio, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG
        )
    .show();
  }
}
