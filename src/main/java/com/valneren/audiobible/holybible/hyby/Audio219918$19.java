/*
 * Closes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219918$19 implements Runnable
{
  final Audio219918 outer;

  Audio219918$19(Audio219918 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
