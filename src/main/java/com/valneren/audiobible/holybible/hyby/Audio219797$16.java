/*
 * Metadata callback bound to one activity and one audio item. On success it shows the item's
 * metadata. On error it shows empty metadata and, for codes -1 and -3, also keeps the error text
 * in lastTrackInfoHtml.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219797$16 implements MetadataFetchTask.AudioListener
{

    Audio219797$16(Audio219797 audio219797, AudioItem audioitem)
    {
        super();
        audio = audio219797;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(final String audioError, final int errorCode)
    {
        audio.showTrackInfo(item, TrackMetadata.empty());
        switch(errorCode)
        {
        default:
            return;

        // -1 falls through to -3, so both store the message, while any other code leaves it
        // untouched.
        case -1: 

        case -3: 
            audio.lastTrackInfoHtml = audioError;
            break;
        }
    }

    final Audio219797 audio;
    final AudioItem item;
}
