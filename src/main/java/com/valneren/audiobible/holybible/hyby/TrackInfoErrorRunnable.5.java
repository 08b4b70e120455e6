package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the details dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
 	final Audio221684 activity;

	TrackInfoErrorRunnable(final Audio221684 pact) {
		this.activity = pact;
	}

	@Override
 	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
