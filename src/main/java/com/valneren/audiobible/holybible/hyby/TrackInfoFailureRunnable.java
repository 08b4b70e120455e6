/*
 * Reports a failed track-info lookup: removes the activity's dialog with id 3, then shows a long
 * toast saying track info is unavailable.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	final Audio221682 activity;

	TrackInfoFailureRunnable(Audio221682 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info,
				1);
		toast.show();
	}
}
