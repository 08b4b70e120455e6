package com.valneren.audiobible.holybible.hyby;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to its listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final TrackInfoTaskCompleted listener;

    protected TrackInfoTask(TrackInfoTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.trackInfoTaskCompleted(new TrackInfoTaskResult(metadata));
    }
}
