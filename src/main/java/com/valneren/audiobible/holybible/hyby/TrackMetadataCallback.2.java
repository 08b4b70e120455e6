package com.valneren.audiobible.holybible.hyby;

final class TrackMetadataCallback implements TrackMetadataLoader.AudioListener {
    final Audio221691 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio221691 audio221691, AudioItem audioitem) {
        owner = audio221691;
        item = audioitem;
    }

    @Override
    public final void onMetadataError(String error, int statusCode) {
        // Codes -3 and -1 both keep the error text on the owner; every other code is ignored.
        switch (statusCode) {
	        case -3:
	            owner.lastBadHtml = error;
	            break;
	
	        case -1:
	            owner.lastBadHtml = error;
	            break;
	
	        default:
	        	break;
    	}
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        // The metadata is handed to the owner together with the item this callback was created
        // for.
        owner.showTrackInfo(item, trackMetadata);
    }
}
