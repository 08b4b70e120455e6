/*
 * Passes the result of a metadata fetch for one AudioItem to its Audio219952 owner; an error with
 * severity -3 or -1 also stores its message on the owner, and every error shows empty
 * TrackMetadata.
 */
package com.valneren.audiobible.holybible.hyby;

final class TrackFetchCallback implements MetadataFetchTask.AudioListener {
    final Audio219952 owner;
    final AudioItem item;

    TrackFetchCallback(Audio219952 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
      owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String displayError, int severity) {
      switch (severity) {
        case -3:
        case -1:
          owner.lastErrorHtml = displayError;
          break;
        default:
          break;
      }
      owner.showTrackInfo(item, TrackMetadata.empty());
    }
  }
