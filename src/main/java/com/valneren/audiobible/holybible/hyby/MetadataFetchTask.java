package com.valneren.audiobible.holybible.hyby;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (7.html on the stream's server) for its metadata.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /** Told a stream's metadata, or the page that could not be read as it, with its error code. */
    public interface AudioListener {
        void onMetadata(TrackMetadata metadata);

        void onError(String html, int code);
    }

    public MetadataFetchTask(TrackInfoTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUris) {
        Uri stream = Uri.parse(streamUris[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                return TrackMetadata.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
