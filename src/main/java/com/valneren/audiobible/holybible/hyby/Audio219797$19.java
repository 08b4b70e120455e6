/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219797$19
    implements Runnable
{

    Audio219797$19(Audio219797 audio219797)
    {
        super();
        audio = audio219797;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio219797 audio;
}
