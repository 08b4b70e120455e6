/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219957$19 implements Runnable {
    final com.valneren.audiobible.holybible.hyby.Audio219957 outer;
    
    Audio219957$19(Audio219957 activity) {
        outer = activity;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
