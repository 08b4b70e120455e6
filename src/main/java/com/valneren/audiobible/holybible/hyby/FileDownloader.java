/*
 * Copies a url into a local file on the IntentService worker thread, one intent after another. It
 * writes to a .part file first and renames that to the target once the copy completes. Cancelling
 * spans two threads: onStartCommand, on the main thread, marks the uri in a shared synchronized
 * set at once, and the worker checks that set before starting a request and between buffer reads.
 * A request normally ends in one DOWNLOADED, CANCELLED or ERROR broadcast, with DOWNLOADING sent
 * once the content type passes. Every broadcast carries back the uri, the path and the AUTOPLAY
 * flag.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time, and tells how it went with
 * its DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts. A CANCEL for a uri stops its
 * download, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.valneren.audiobible.holybible.hyby.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /**
     * Uris that have a cancel pending. The main thread adds to it and the worker removes from it,
     * hence the synchronized wrapper.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled at once: the worker checks the set while it copies.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The CANCEL is still queued here, so the worker reaches it only after every request
        // queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every earlier request has been handled by now, so the mark is no longer needed.
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoPlay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
        // remove is true only when a mark exists, and it clears the mark, so a later request for
        // the same uri runs normally.
        if (cancelled.remove(from)) {
            send("CANCELLED", from, to, autoPlay, null);
            return;
        }
        File file = new File(to);
        // An existing file counts as done without any network access unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            send("DOWNLOADED", from, to, autoPlay, null);
            return;
        }
        // Data goes to the .part file so the target path only ever receives a finished copy.
        File part = new File(to + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Reading a header makes the connection send the request, so a network failure
                // shows up here as an IOException.
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if ((type != null) && (refused != null)) {
                    for (String mime : refused) {
                        // Only the server's type is lowercased before a prefix match. "text/html;
                        // charset=UTF-8" matches a refused "text/html", so refused entries must be
                        // given in lower case.
                        if (type.toLowerCase().startsWith(mime)) {
                            send("ERROR", from, to, autoPlay, "Refused content type " + type);
                            return;
                        }
                    }
                }
                send("DOWNLOADING", from, to, autoPlay, null);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked once per buffer, so a read that blocks on the network delays the
                        // cancel until it returns.
                        if (cancelled.remove(from)) {
                            // Closed before delete. The finally block closes it a second time,
                            // which FileOutputStream allows.
                            out.close();
                            part.delete();
                            send("CANCELLED", from, to, autoPlay, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            // A failed rename goes through the catch below, which deletes the .part file and sends
            // ERROR.
            if (!part.renameTo(file)) {
                throw new IOException("Could not write " + to);
            }
            send("DOWNLOADED", from, to, autoPlay, null);
        } catch (IOException e) {
            // The partial file is removed whether the failure came from connecting, reading,
            // writing or renaming.
            part.delete();
            send("ERROR", from, to, autoPlay, e.getMessage());
        }
    }

    /**
     * The error message extra is added only when one is given, so non-ERROR broadcasts carry none.
     */
    private void send(String what, String from, String to, boolean autoPlay, String error) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, to);
        broadcast.putExtra(PREFIX + "extra.AUTOPLAY", autoPlay);
        if (error != null) {
            broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(broadcast);
    }
}
