package com.valneren.audiobible.holybible.hyby;

/**
 * Forwards metadata fetch results for one item to the activity.
 */
final class TrackMetadataCallback implements TrackMetadataFetcher.AudioListener {

    TrackMetadataCallback(Audio219960 param1, AudioItem param2){
        activity = param1;
        item = param2;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata){
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onFetchError(String userAgent, int errorType){
        // Codes -3 and -1 both keep the received string in lastBadHtml. Every other code is
        // ignored.
        switch (errorType){
            case -3:
                // fall through
            case -1: 
                activity.lastBadHtml = userAgent;
                break;

            default: 
                break;
        }
    }

    private final Audio219960 activity;
    private final AudioItem item;
}
