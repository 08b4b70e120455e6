package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, in a long toast, that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio221689 owner;

    TrackInfoErrorRunnable(Audio221689 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
