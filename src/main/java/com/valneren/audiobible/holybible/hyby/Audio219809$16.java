/*
 * Callback bound to one AudioItem that passes fetched metadata to showTrackInfo on the owning
 * Audio219809; on an error it shows the same item with empty metadata.
 */
package com.valneren.audiobible.holybible.hyby;

final class Audio219809$16 implements MetadataFetchTask.AudioListener {
    final /* synthetic */ AudioItem item;
    final /*synthetic*/ Audio219809 this$0;

    Audio219809$16(final Audio219809 audioListener0, final AudioItem item) {
        this.this$0 = audioListener0;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Codes -1 and -3 store the message in lastErrorHtml; -2 and any other code leave it
        // unchanged.
        switch (n) {
            case -2: {
                break;
            }
            case -1: {
                this.this$0.lastErrorHtml = s;
                break;
            }
            case -3: {
                this.this$0.lastErrorHtml = s;
                break;
            }
        }
        this.this$0.showTrackInfo(this.item, TrackMetadata.empty());
    }
}
