/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio221683$19 implements Runnable {
    final Audio221683 owner;

    Audio221683$19(Audio221683 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
