/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio219950 owner;
	
	TrackInfoFailedRunnable(final Audio219950 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
