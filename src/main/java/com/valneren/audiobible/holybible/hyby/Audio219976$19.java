package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

// reports that the track info could not be fetched
final class Audio219976$19 implements Runnable {

	final Audio219976 activity;

	Audio219976$19(Audio219976 audio219976) {
		super();

		activity = audio219976;
	}

	@Override
	final public void run() {
		// Only removes dialog 3 and shows a long toast; dialog 2 is not opened.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
