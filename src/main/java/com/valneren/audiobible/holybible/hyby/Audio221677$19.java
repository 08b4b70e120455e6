/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio221677$19 implements Runnable {
  final Audio221677 owner;

  Audio221677$19(final Audio221677 audio221677) {
    this.owner = audio221677;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
