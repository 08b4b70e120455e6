package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio221643 audio;
    
    TrackInfoErrorTask(final Audio221643 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
