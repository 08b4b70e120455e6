package com.valneren.audiobible.holybible.hyby;

final class Audio221661$18 implements Runnable {

    final Audio221661 owner;
    final AudioItem item;

    Audio221661$18(Audio221661 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio221661.access$5100(owner);
        Audio221661.access$5300(owner);
        // Only the title and description come from the item. The other fields are cleared, the
        // same as with a null TrackInfo.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackNotes = "";
        owner.trackDescription = item.description;
        Audio221661.access$4900(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
