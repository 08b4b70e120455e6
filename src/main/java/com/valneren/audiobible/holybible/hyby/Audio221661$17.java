package com.valneren.audiobible.holybible.hyby;

final class Audio221661$17 implements TrackInfoListener {
    final Audio221661 owner;
    final AudioItem item;

    Audio221661$17(Audio221661 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio221661.access$5100(owner);
        owner.trackTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else
        {
            // A null TrackInfo clears artist, album and genre, so no values from the previous
            // track stay behind.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackNotes = "";
        owner.trackDescription = item.description;
        Audio221661.access$4900(owner);
        owner.showTrackInfo = true;
        Audio221661.access$5300(owner);
        owner.showDialog(2);
    }
}
