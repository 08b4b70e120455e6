/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219953$19 implements Runnable {

	final Audio219953 audio;
	
	Audio219953$19(Audio219953 audio1) {
		this.audio = audio1;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
