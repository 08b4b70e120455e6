package com.valneren.audiobible.holybible.hyby;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to its listener: the stream status
 * to a Listener, the file's tags to a TrackInfoListener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /** Told, on the main thread, what the task found: see TrackMetadata for null and empty(). */
    public interface Listener {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Listener listener;
    private final TrackInfoListener infoListener;
    /** The tags that a file task read; null when it read none. */
    protected TrackInfo info;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
        this.infoListener = null;
    }

    protected TrackInfoTask(TrackInfoListener infoListener) {
        this.listener = null;
        this.infoListener = infoListener;
    }

    /** Keeps the tags of the file that the retriever has open. */
    protected void readTags(MediaMetadataRetriever retriever) {
        info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onTrackInfo(metadata);
        } else {
            infoListener.onTrackInfo(info);
        }
    }
}
