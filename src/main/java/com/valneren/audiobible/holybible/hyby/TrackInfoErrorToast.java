package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio219952 owner;

    TrackInfoErrorToast(Audio219952 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
