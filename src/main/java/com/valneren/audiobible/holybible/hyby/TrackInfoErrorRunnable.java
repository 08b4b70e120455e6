package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

/**
 * Toast needs a thread with a Looper, so this must run on the UI thread.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio219891 owner;
	
	TrackInfoErrorRunnable(Audio219891 parent)
	{
		this.owner = parent;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
