/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio221674$19 implements Runnable {
    final Audio221674 activity;

    Audio221674$19(final Audio221674 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
