package com.valneren.audiobible.holybible.hyby;

/**
 * Reads the tags of a file, local or remote.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(TrackInfoTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        return TrackMetadata.empty();
    }
}
