/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the owning
 * Audio219980.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219980$19 implements Runnable {
  final Audio219980 this$0;

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  Audio219980$19(Audio219980 this$0) {
    super();
    this.this$0 = this$0;
  }
}
