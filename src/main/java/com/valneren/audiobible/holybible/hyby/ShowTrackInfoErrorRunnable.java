/*
 * Dismisses the owner's dialog with id 3, then shows a long toast saying track info could not be
 * fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    private final Audio221653 owner;

    ShowTrackInfoErrorRunnable(Audio221653 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
