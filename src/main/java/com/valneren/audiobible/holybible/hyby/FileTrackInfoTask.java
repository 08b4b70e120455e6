package com.valneren.audiobible.holybible.hyby;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens a track's file, local or remote, with MediaMetadataRetriever. A file has no stream
 * status, so a readable one gives TrackMetadata.empty() and its tags; one that
 * can't be read gives null.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(Listener listener) {
        super(listener);
    }

    public FileTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("/")) {
                retriever.setDataSource(uris[0]);
            } else {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            readTags(retriever);
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }
}
