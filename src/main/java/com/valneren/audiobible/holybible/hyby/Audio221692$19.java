/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio221692$19 implements Runnable {
	final Audio221692 owner;

	Audio221692$19(Audio221692 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
