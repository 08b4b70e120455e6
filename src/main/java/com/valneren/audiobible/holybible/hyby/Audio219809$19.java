/*
 * Runnable that removes dialog 3 from the owning Audio219809 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219809$19 implements Runnable {
    final /*synthetic*/ Audio219809 this$0;

    Audio219809$19(final Audio219809 audio219562_TrackerListTask) {
        this.this$0 = audio219562_TrackerListTask;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
