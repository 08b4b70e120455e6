/*
 * Closes dialog 3 and tells the user in a toast that track info could not be fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219898$19 implements Runnable {
    final Audio219898 audio;

    Audio219898$19(Audio219898 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
