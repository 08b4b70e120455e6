/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219973$19 implements Runnable
{
	final Audio219973 audio;

	Audio219973$19(Audio219973 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
