/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the audio object as the toast's context.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

final class Audio219967$19 implements Runnable {
	
	final com.valneren.audiobible.holybible.hyby.Audio219967 audio;
	
    Audio219967$19(com.valneren.audiobible.holybible.hyby.Audio219967 audio) {
    	this.audio = audio;
    }
    
    @Override
    public final void run() {
		audio.removeDialog(3);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
