/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219945$19 implements Runnable {
    final Audio219945 this$0;

    Audio219945$19(final Audio219945 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
