/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio221688$19 implements Runnable
{
	final Audio221688  activity;
	
	Audio221688$19(Audio221688 activity_)
	  { activity = activity_;
	  }
	@Override
	public final void run()
	  { activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
}
