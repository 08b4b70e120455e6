package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audio219960 param1)
    {
        activity = param1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dismisses dialog 3. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio219960 activity;
}
