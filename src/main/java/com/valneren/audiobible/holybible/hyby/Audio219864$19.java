/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner as the toast's context.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio219864 owner;

    TrackInfoErrorRunnable(final Audio219864 audio219864) {
        owner = audio219864;
    }

    // Implementation from Runnable

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
