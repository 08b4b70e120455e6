/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio220292$19
  implements Runnable
{
  final Audio220292 audio;

  Audio220292$19(Audio220292 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
