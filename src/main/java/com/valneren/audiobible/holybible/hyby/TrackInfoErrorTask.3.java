package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio221691 owner;

    TrackInfoErrorTask(Audio221691 audio221691) {
        owner = audio221691;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is always removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
