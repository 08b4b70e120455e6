package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

/**
 * Removes the pending dialog and shows an error toast.
 */
final class Audio221690ToastTask implements Runnable {
	final Audio221690 outer;
	
	Audio221690ToastTask(Audio221690 audio) {
		outer = audio;
	}
	
	/**
	 * Closes pending dialog 3 before the error toast appears.
	 */
	@Override public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
