/*
 * Sets a track as the device's default ringtone, notification sound or alarm, one request at a
 * time on the IntentService's worker thread. Each request names the item, its asset folder and the
 * kind of sound; the service adds a new audio entry to the media store flagged for that kind,
 * copies the track's bytes into it, then makes that entry the default. An IOException anywhere
 * along the way removes the entry and turns the reply into ERROR. The reply is broadcast only to
 * this app's own package.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the folder for its kind of sound (RINGTONE_TYPE, as RingtoneManager numbers
 * them: 1 ringtone, 2 notification, 4 alarm) and makes it the default sound of that kind.
 * Answers with the RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action that the service reads or sends is this prefix plus a short name.
     */
    private static final String PREFIX = "com.valneren.audiobible.holybible.hyby.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a kind counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply starts out as RINGTONE_SET; only the catch block changes its action.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // Declared outside the try so that the catch block can delete an entry that was already
        // inserted.
        Uri sound = null;
        try {
            // Type 2 picks the notifications folder and type 4 the alarms folder; every other
            // value, 1 included, falls through to the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last segment of the track's uri, so "audio/track1.ogg" is saved
            // as "track1.ogg".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is looked up from the file's extension and is null when the extension
            // is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For the types 1, 2 and 4 exactly one of these three flags is true, and it matches
            // the folder chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The media store places the file in the folder for its kind; before Android 10 the
            // app names the file itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }
            // The insert gives null when the media store refuses the entry; that case is thrown so
            // it takes the same error path as a failed copy.
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store took no " + name);
            }

            InputStream in;
            // Bundled tracks are read from the assets, under the folder when one is given; a uri
            // that starts with "/" is a local file; anything else is opened as a URL.
            if (item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            } else if (item.uri.startsWith("/")) {
                in = new FileInputStream(item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            OutputStream out = getContentResolver().openOutputStream(sound);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // The entry becomes the default only after every byte has been copied, so a failed
            // copy never replaces the current sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException e) {
            // Removing the entry keeps a half-written or empty file out of the media store.
            if (sound != null) {
                getContentResolver().delete(sound, null, null);
            }
            result.setAction(PREFIX + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Naming the package limits the reply to this app's receivers.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }
}
