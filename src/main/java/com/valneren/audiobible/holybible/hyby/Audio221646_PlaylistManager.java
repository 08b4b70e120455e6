/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping one static current playlist that all instances share. Each status change is stored both
 * in a volatile field and in a private SharedPreferences entry, so the static helpers such as
 * isLoading can read progress through any ContextWrapper without a service instance. Outcomes are
 * announced by broadcasts: loaded, not loaded, expanded, saved, or a generic error that carries
 * the status. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the
 * running loader or builder while onHandleIntent is still busy with earlier work.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio221646_PlaylistManager extends IntentService {
    /**
     * The current {@link com.valneren.audiobible.holybible.hyby.Playlist} object, shared
     * by all PlaylistManager instances.
     */
    private static Playlist currentPlaylist;

    /**
     * Loader object;
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL in onStartCommand and not cleared here, so it stays true for the rest
     * of this instance's life and turns later LOAD and EXPAND requests into cancelled results.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcasts read this field, not the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public Audio221646_PlaylistManager() {
        super("Audio221646_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns null when the read is cancelled, fails, is stale or throws; after a silent cancel
     * the status stays as the caller left it, and a silent failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts, so onStartCommand or onDestroy can mark it
        // cancelled from the main thread while the read runs.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading does not add to the age.
                // With the default maxAge of 86,400,000 ms, a file stamped 25 hours earlier gives
                // an age of 90,000,000, which is STALE; a future timestamp gives a negative age
                // and is STALE too; a maxAge of zero or less skips the check.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;

                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast;
     * otherwise the playlist is wrapped in a PlaylistFile, written, and announced with
     * PLAYLIST_SAVED and the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            // SAVING is set before loader is replaced, so onDestroy sees SAVING and does not mark
            // this save's loader cancelled.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();

                    broadcast.setAction(
                            "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long max_age = intent.getLongExtra(
                        "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (long)(24 * 60 * 60 * 1000));
                Playlist result = null;

                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, max_age);

                    // Cancellation is checked before the result, so a cancel arriving after the
                    // read finished still discards the playlist; an expander left from an earlier
                    // EXPAND also counts if it was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(
                                    "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before sendBroadcast, so receivers that call getPlaylist
                            // get the new playlist; the FRESH status set in loadPlaylist is kept.
                            currentPlaylist = result;
                            broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();

                        broadcast.setAction(
                                "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename is rejected without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setPlaylist cannot change which playlist
                // this request expands.
                final Playlist current = currentPlaylist;

                if (current != null) {
                    final String id = current.id;
                    final int files_res = intent.getIntExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res = intent.getIntExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptions_res = intent.getIntExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypes_res = intent.getIntExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, because "".equals(null) is false, and is
                    // then rejected in savePlaylist with ERROR_SAVING.
                    final boolean save = ! "".equals(filename) &&
                            intent.getBooleanExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist result = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            final String[] files,
                                           titles,
                                           descriptions,
                                           trackTypes;

                            // Stored in the field before the arrays are read, so a CANCEL handled
                            // in onStartCommand can reach the builder.
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);

                            if (expander != null) {
                                files = resources.getStringArray(files_res);
                                titles = resources.getStringArray(titles_res);
                                descriptions = resources.getStringArray(descriptions_res);
                                trackTypes = resources.getStringArray(trackTypes_res);
                                // Only description, title, author and category are copied from the
                                // current playlist; the tracks come from the four resource arrays.
                                expander.description = current.description;
                                expander.title = current.title;
                                expander.author = current.author;
                                expander.category = current.category;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over a built result, so a late cancel discards the
                    // expansion and leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(
                                    "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sendBroadcast, so receivers of PLAYLIST_EXPANDED see
                            // the expanded playlist through getPlaylist.
                            currentPlaylist = result;
                            broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(broadcast);
                        }

                        if (save) {
                            // Runs on this same worker thread after the EXPANDED broadcast, moving
                            // status to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to name, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds when this request is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the value once this
     * returns; the field and the preference are updated one after the other, not atomically.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();

        broadcast.setAction(
                "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
        }

        if (id != null) {
            broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(broadcast);
    }

    /**
     * Runs before the intent is queued, which lets CANCEL act at once; the intent still goes to
     * super and reaches onHandleIntent, where its branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Marks the loader cancelled, so the isCancelled checks in loadPlaylist and
                    // onHandleIntent report a cancel instead of a failure or a result.
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any builder still pending or
                // running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader belongs to a write in progress and is left alone;
        // otherwise only a pending or running loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
