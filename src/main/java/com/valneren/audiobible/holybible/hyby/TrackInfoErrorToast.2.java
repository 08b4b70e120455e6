package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable 
{
	final Audio221662 owner;
	
	TrackInfoErrorToast(Audio221662 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the error toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
