/*
 * Restores the offline cache map on the IntentService worker thread. It reads the whole private
 * file named by the FILENAME extra into memory, turns the bytes back into a Parcel and rebuilds an
 * AudioCacheMap through its CREATOR. It then broadcasts LOADED with the map, or ERROR, to this
 * package only, and echoes the filename. The bytes are what AudioCacheSaver wrote with
 * writeToParcel, so both sides depend on the same field order.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's file FILENAME; answers LOADED with it as AUDIO_CACHE, or
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = AudioCacheSaver.PREFIX;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // The intent starts as ERROR. Only a full read or a missing file switch its action to
        // LOADED, so the two failure branches below need no code.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try {
            FileInputStream in = openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            byte[] data = bytes.toByteArray();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the data position at the end of the bytes, so it is put back to 0
            // for the CREATOR to read from the first field.
            parcel.setDataPosition(0);
            broadcast.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
            // Bad content, such as a state name that no CacheState has, makes the CREATOR throw;
            // the RuntimeException branch then sends ERROR.
            broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the cache is empty.
            broadcast.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            // a saved cache that can't be read: ERROR
        } catch (RuntimeException e) {
            // a file that isn't a saved cache: ERROR
        } finally {
            // Recycled in every case, after the CREATOR has read all its fields out into the new
            // map.
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
