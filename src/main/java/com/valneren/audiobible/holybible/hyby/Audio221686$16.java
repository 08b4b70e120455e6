/*
 * Metadata listener for one item of Audio221686: a result goes straight to showTrackInfo, and an
 * error shows the item with TrackMetadata.empty(), so the display is filled either way.
 */
package com.valneren.audiobible.holybible.hyby;

// Referenced classes of package com.valneren.audiobible.holybible.hyby:
//            Audio221686, AudioItem, TrackMetadata, MetadataFetchTask

final class Audio221686$16
    implements MetadataFetchTask.AudioListener
{
  Audio221686$16( Audio221686 audio221686, AudioItem item ) {
    this.outer = audio221686;
    this.item = item;
  }

  @Override
  public final void onError( String html, int responseCode )
  {
    // Only response codes -3 and -1 keep the returned html in outer.lastHtml; other codes drop it.
    switch ( responseCode ) {
      case -3:
      case -1:
        this.outer.lastHtml = html;
        break;

      default:
        break;
    }
    this.outer.showTrackInfo( this.item, TrackMetadata.empty() );
  }

  @Override
  public final void onMetadata( TrackMetadata metadata )
  {
    this.outer.showTrackInfo( this.item, metadata );
  }

  final Audio221686 outer;
  final AudioItem item;
}
