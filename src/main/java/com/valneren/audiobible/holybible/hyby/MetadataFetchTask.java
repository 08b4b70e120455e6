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

    /** The status page could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The page was read but is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Told a stream's metadata, or the stream whose status page could not be read as one, with
     * the error code.
     */
    public interface AudioListener {
        void onMetadata(TrackMetadata metadata);

        void onError(String html, int code);
    }

    private AudioListener audioListener;
    private String streamUri;
    private int error;

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    public MetadataFetchTask(AudioListener audioListener) {
        super((Listener) null);
        this.audioListener = audioListener;
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUris) {
        streamUri = streamUris[0];
        Uri stream = Uri.parse(streamUri);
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
                TrackMetadata metadata = TrackMetadata.parse(page.toString("UTF-8"));
                error = (metadata != null) ? 0 : ERROR_NOT_STATUS_PAGE;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (audioListener == null) {
            super.onPostExecute(metadata);
        } else if (metadata != null) {
            audioListener.onMetadata(metadata);
        } else {
            audioListener.onError(streamUri, error);
        }
    }
}
