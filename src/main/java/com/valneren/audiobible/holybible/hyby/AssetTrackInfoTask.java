package com.valneren.audiobible.holybible.hyby;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        return TrackMetadata.empty();
    }
}
