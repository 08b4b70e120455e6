/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio221685$19 implements Runnable {
	final Audio221685 outer;

	Audio221685$19(Audio221685 outer) {
		this.outer = outer;
	}

	@Override
    public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
