/*
 * Removes dialog 3 from the given Audio219969 and shows a long toast saying track info could not
 * be fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219969ErrorRunnable implements Runnable {
	final Audio219969 audio;
	
	Audio219969ErrorRunnable(Audio219969 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
