package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the track-info failure message as a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio219943 owner;

	TrackInfoErrorRunnable(Audio219943 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
