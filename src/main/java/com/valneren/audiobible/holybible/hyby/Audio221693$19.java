package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

// Removes dialog 3 and reports that the track info could not be retrieved.
final class Audio221693$19 implements Runnable {

    @Override
    public void run() {
        // Dialog 3 is removed first, as on the other track info paths, before the long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


    final Audio221693 audio;

    Audio221693$19(Audio221693 audio2) {
        audio = audio2;
    }
}
