package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

/**
 * Runnable that closes the loading dialog and reports that track information could not be obtained.
 */
final class TrackInfoFailureTask implements Runnable {
	// Audio owning listener
	final Audio219867 audio;

	/**
	 * Creates a listener.
	 * 
	 * @param audio Owning audio
	 */
	TrackInfoFailureTask(Audio219867 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is the loading dialog. On failure the track info dialog is not shown; only the
		// message appears.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
