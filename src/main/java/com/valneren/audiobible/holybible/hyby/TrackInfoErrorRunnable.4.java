package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    
    private final Audio221645 audio;
    
    TrackInfoErrorRunnable(Audio221645 audioService) {
        this.audio = audioService;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
