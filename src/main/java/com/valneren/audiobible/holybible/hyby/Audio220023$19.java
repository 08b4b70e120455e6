/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio220023$19 implements Runnable {
	final Audio220023 owner;
	
	Audio220023$19(final Audio220023 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
