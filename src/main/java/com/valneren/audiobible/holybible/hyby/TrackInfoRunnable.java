package com.valneren.audiobible.holybible.hyby;

final class TrackInfoRunnable
    implements Runnable
{

    TrackInfoRunnable(Audio219960 param1, AudioItem param2)
    {
        activity = param1;
        item = param2;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.refreshTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio219960 activity;
    private final AudioItem item;
}
