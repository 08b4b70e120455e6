/*
 * Stores an AudioCacheMap in an app-private file on the worker thread. It writes the map into a
 * Parcel, marshalls the bytes into the file named by FILENAME and broadcasts SAVED, or ERROR on an
 * IOException, to this package with the filename. AudioCacheLoader reads the same bytes back and
 * uses the PREFIX declared here.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map AUDIO_CACHE into the app's file FILENAME; answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Common start of the action and extra names that both cache services use.
     */
    static final String PREFIX = "com.valneren.audiobible.holybible.hyby.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            // Recycled only after marshall has copied the bytes out.
            parcel.recycle();
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
