/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio221661$19 implements Runnable {

    final Audio221661 owner;

    Audio221661$19(Audio221661 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
